/*
 * Groups classes under each interface name they list, then walks that grouping from the keyword,
 * which must be an exact full name. A type listing the keyword is accepted, and so is any type
 * that lists one of the accepted types as its interface.
 */
package aries.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassListSearchByInterfaceClassName {

    public static final ClassListSearch INSTANCE = (all, keyword, acceptor) -> {
        Map<String, List<ClassInfoProvidable>> relation = new HashMap<>();

        for (ClassInfoProvidable item : all.values()) {
            for (String interfaceName : item.getInterfaceNames()) {
                // A class listing several interfaces is filed under each of them.
                ClassListSearchCommon.putToInheritorRelation(item, interfaceName, relation);
            }
        }
        ClassListSearchCommon.searchByInheritanceRecursively(relation, keyword, acceptor);
    };

    private ClassListSearchByInterfaceClassName() {
    }
}
