/*
 * Applies JDBC helper patches to a class. Each weave method checks whether the class is in its own
 * class set and only then runs the matching helper. weaveAll tries the statement, prepared
 * statement, callable statement and result set weaves in that order.
 */
package aries.control.bci;

import aries.control.bci.asm.util.CallableStatementHelper;
import aries.control.bci.asm.util.PreparedStatementHelper;
import aries.control.bci.asm.util.ResultSetHelper;
import aries.control.bci.asm.util.StatementHelper;
import aries.control.util.StringSetWrapper;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class WeaverUtils
{
	private WeaverUtils()
	{
	}

	public static boolean weave(StringSetWrapper classes, ClassWrapper cw, PieceInCode pieceInCode)
	{
		// The condition is a lambda, so membership is tested inside Weaver.weave before the helper
		// runs.
		return Weaver.weave(() -> classes.contains(cw), pieceInCode);
	}

	public static boolean weaveStatement(StringSetWrapper classes, ClassWrapper cw)
	{
		return weave(classes, cw, () -> StatementHelper.patch(cw));
	}

	public static boolean weavePreparedStatement(StringSetWrapper classes, ClassWrapper clazz, boolean useField, boolean isValidLeakCheckField)
	{
		return weave(classes, clazz, () -> PreparedStatementHelper.patch(clazz, useField, isValidLeakCheckField));
	}

	public static boolean weaveCallableStatement(StringSetWrapper classes, ClassWrapper cw, boolean exist)
	{
		return weave(classes, cw, () -> CallableStatementHelper.patch(cw, !exist, exist, false));
	}

	public static boolean weaveResultSet(StringSetWrapper classes, ClassWrapper clazz)
	{
		return weave(classes, clazz, () -> ResultSetHelper.patch(clazz));
	}

	public static boolean weaveAll(StringSetWrapper classStatement, StringSetWrapper classPreparedStatement, StringSetWrapper classCallableStatement, StringSetWrapper classResultSet, ClassWrapper clazz, boolean useField, boolean isValidLeakCheckField)
	{
		// 最初に成功した時点で残りは実行しない
		boolean isPatch = weaveStatement(classStatement, clazz);
		// Suppose a class is in both the prepared-statement and result-set sets. If the
		// prepared-statement patch returns true, only that patch runs; if it returns false, the
		// result-set weave still runs.
		isPatch = isPatch || weavePreparedStatement(classPreparedStatement, clazz, useField, isValidLeakCheckField);
		isPatch = isPatch || weaveCallableStatement(classCallableStatement, clazz, isValidLeakCheckField);
		return isPatch || weaveResultSet(classResultSet, clazz);
	}
}
