/*
 * Callback that Patch runs after a method-level patch reports a change.
 */
package aries.control.bci;

public interface After
{
    void code();
}
