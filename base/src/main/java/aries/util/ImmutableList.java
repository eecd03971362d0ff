package aries.util;

/**
 * A read-only list, wrapping an array or a List without copying.
 */
public interface ImmutableList<T> {
    int getCount();

    T getItem(int index);
}
