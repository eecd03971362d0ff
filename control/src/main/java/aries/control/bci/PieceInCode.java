package aries.control.bci;

/**
 * A patch that Weaver applies when its condition holds.
 *
 * @see Weaver
 */
public interface PieceInCode {

    /**
     * @return true if the code was patched
     */
    boolean code();
}
