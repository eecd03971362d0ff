/*
 * Turns a TMAP keyed by file-system name into a sorted DiskOrPartition array with one entry per
 * key.
 */
package aries.control.recorder.disk;

import aries.control.marshalldata.DiskOrPartition;
import aries.lang.LONGS;
import aries.lang.TMAP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

public class DiskOrPartitionConverter {

    public static final Function<TMAP, DiskOrPartition[]> INSTANCE = usages -> {
        List<DiskOrPartition> list = new ArrayList<>();
        Enumeration<?> e = usages.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            // The java.version entry is not a file system, so it is skipped.
            if (name.equals("java.version")) {
                continue;
            }
            // Each remaining value must be a LONGS whose first three elements become the space
            // figures. An empty map yields an empty array.
            LONGS spaces = (LONGS) usages.get(name);
            list.add(new DiskOrPartition(name, spaces.get(0), spaces.get(1), spaces.get(2)));
        }
        // Sorting by DiskOrPartition's own ordering makes the output independent of the map's key
        // order.
        Collections.sort(list);
        return list.toArray(new DiskOrPartition[0]);
    };
}
