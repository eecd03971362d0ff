/*
 * Adapts an element marshaller to java.util.List by wrapping the list as an ImmutableListUsingList
 * and handing it to a marshaller built by ImmutableListMarshaller.wrap.
 */
package aries.runtime.statistic;

import aries.util.ImmutableByteArray;
import aries.util.ImmutableListMarshaller;
import aries.util.ImmutableListUsingList;
import aries.util.Marshaller;

import java.util.List;

public class ListMarshaller {
    private ListMarshaller() {
    }

    public static <T> ImmutableByteArray marshall(Marshaller<T> m, List<T> v) {
        return ImmutableListMarshaller.wrap(m).marshall(ImmutableListUsingList.wrap(v));
    }

    public static <T> Marshaller<List<T>> wrap(Marshaller<T> m) {
        // The returned marshaller builds a fresh ImmutableListMarshaller on each call rather than
        // holding one.
        return list -> marshall(m, list);
    }
}
