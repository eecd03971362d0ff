/*
 * Runs a callback and gives back its result, or a fallback if it throws.
 */
package aries.control.util;

public interface Call<T> {
    T withTryCatch(Piece<T> callback);
    boolean withTryCatch(ReturnToBoolean callback, boolean defaultValue);
}
