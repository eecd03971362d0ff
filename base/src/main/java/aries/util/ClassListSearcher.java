/*
 * Runs one of three class searches chosen by a numeric type and collects the hits in an acceptor
 * that applies the count limit and the profilable filter. It then turns the hits into a map
 * holding the count and a list of entries. Each entry names the class, its superclass and its
 * sorted interfaces, and marks each parent as searchable when that parent is itself in the class
 * set.
 */
package aries.util;

import aries.lang.BOOL;
import aries.lang.INT;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;

import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;

public class ClassListSearcher {

    private ClassListSearcher() {

    }

    /**
     * searchType 1 matches a substring of the name, 2 walks the subclasses of the exact keyword
     * and 3 walks its implementors. Any other value throws before a result map is built.
     */
    public static TMAP search(SortedMap<String, ClassInfoProvidable> all, byte searchType, String keyword, int countLimit, boolean onlyProfilable) {
        ClassListSearchAcceptor acceptor = new ClassListSearchAcceptor(countLimit, onlyProfilable);
        switch (searchType) {
            case 1:
                ClassListSearchByIndexOfClassName.INSTANCE.search(all, keyword, acceptor);
                break;
            case 2:
                ClassListSearchBySuperClassName.INSTANCE.search(all, keyword, acceptor);
                break;
            case 3:
                ClassListSearchByInterfaceClassName.INSTANCE.search(all, keyword, acceptor);
                break;
            default:
                throw new RuntimeException("Unknown type:" + searchType);
        }
        TMAP r = new TMAP();
        // Both "count" and "limitedList" are read from the acceptor only after the chosen search
        // has finished.
        r.put("count", new INT(acceptor.getCount()));
        TLIST limitedList = new TLIST();
        for (ClassInfoProvidable item : acceptor.getLimitedFounds()) {
            limitedList.add(createItemMap(item, all));
        }
        r.put("limitedList", limitedList);
        return r;
    }

    /**
     * Builds one result entry; the "super" key is left out entirely when the class reports no
     * superclass, while "interfaces" is always present, possibly empty.
     */
    public static TMAP createItemMap(ClassInfoProvidable item, Map<String, ClassInfoProvidable> all) {
        TMAP map = new TMAP();
        map.put("className", TypeConverter.toSTRING(item.getClassNameOrEmpty()));
        if (item.getSuperClassNameOrNull() != null) {
            map.put("super", createParentInfoMap(item.getSuperClassNameOrNull(), all));
        }
        TLIST interfaces = new TLIST();
        String[] interfaceNames = item.getInterfaceNames();
        // The array returned by getInterfaceNames is sorted in place, so interface entries appear
        // in alphabetical order.
        Arrays.sort(interfaceNames);
        for (String interfaceName : interfaceNames) {
            interfaces.add(createParentInfoMap(interfaceName, all));
        }
        map.put("interfaces", interfaces);
        map.put("classLoaderNameOrEmpty", TypeConverter.toSTRING(item.getClassLoaderNameOrEmpty()));
        return map;
    }

    private static TMAP createParentInfoMap(String className, Map<String, ClassInfoProvidable> all) {
        TMAP map = new TMAP();
        map.put("className", TypeConverter.toSTRING(className));
        // True only when the parent's exact name is a key of all, meaning that parent can itself
        // be looked up in the same class set.
        map.put("searchable", new BOOL(all.containsKey(className)));
        return map;
    }
}
