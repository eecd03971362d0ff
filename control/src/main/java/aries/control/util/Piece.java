/*
 * Callback that produces a value and may throw any Exception; CallImpl catches what it throws.
 */
package aries.control.util;

public interface Piece<T> {
    T call() throws Exception;
}
