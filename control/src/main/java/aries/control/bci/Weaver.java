/*
 * Runs a code piece only when its condition holds, and reports whether it ran successfully.
 */
package aries.control.bci;

public class Weaver
{
	private Weaver()
	{
	}

	public static boolean weave(Condition condition, PieceInCode pieceInCode)
	{
		return condition.is() && pieceInCode.code();
	}
}
