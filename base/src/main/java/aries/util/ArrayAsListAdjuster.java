package aries.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ArrayAsListAdjuster {
    private ArrayAsListAdjuster() {
    }

    /**
     * Turns an array (of objects or primitives, nested too) into a List so that it prints its elements;
     * any other value is returned as it is.
     */
    public static Object adjust(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        final int length = Array.getLength(value);
        List<Object> list = new ArrayList<Object>(length);
        for (int i = 0; i < length; i++) {
            list.add(adjust(Array.get(value, i)));
        }
        return list;
    }
}
