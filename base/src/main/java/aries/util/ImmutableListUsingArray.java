package aries.util;

public class ImmutableListUsingArray {
    private ImmutableListUsingArray() {
    }

    public static <T> ImmutableList<T> wrap(final T[] array) {
        return new ImmutableList<T>() {
            @Override
            public int getCount() {
                return array.length;
            }

            @Override
            public T getItem(int index) {
                return array[index];
            }

            @Override
            public String toString() {
                return ImmutableListToString.toStringV2(this);
            }
        };
    }
}
