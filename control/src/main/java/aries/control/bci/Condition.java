package aries.control.bci;

/**
 * The condition under which Weaver applies a piece of code.
 */
public interface Condition {

    boolean is();
}
