/*
 * Single-method factory that returns a T from build.
 */
package aries.control.bci;

public interface IBuilder<T>
{
    T build();
}
