/*
 * Groups every class under its direct superclass name, then walks that grouping from the keyword,
 * so each descendant of that exact class name reaches the acceptor depth first.
 */
package aries.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassListSearchBySuperClassName {

    public static final ClassListSearch INSTANCE = (all, keyword, acceptor) -> {
        Map<String, List<ClassInfoProvidable>> relation = new HashMap<>();

        for (ClassInfoProvidable item : all.values()) {
            // Classes that report no superclass are never filed as children, though they can still
            // be keys as parents of others.
            if (item.getSuperClassNameOrNull() != null) {
                ClassListSearchCommon.putToInheritorRelation(item, item.getSuperClassNameOrNull(), relation);
            }
        }
        ClassListSearchCommon.searchByInheritanceRecursively(relation, keyword, acceptor);
    };

    private ClassListSearchBySuperClassName() {
    }
}
