package aries.util;

import java.util.List;

public class ImmutableListUsingList {
    private ImmutableListUsingList() {
    }

    public static <T> ImmutableList<T> wrap(final List<T> list) {
        return new ImmutableList<T>() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public T getItem(int index) {
                return list.get(index);
            }

            @Override
            public String toString() {
                return ImmutableListToString.toStringV2(this);
            }
        };
    }
}
