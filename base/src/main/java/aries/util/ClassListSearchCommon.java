/*
 * Holds helpers for the two inheritance searches: one groups classes under a parent name, the
 * other walks those groups depth first from a starting name.
 */
package aries.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassListSearchCommon {

    private ClassListSearchCommon() {
    }

    /**
     * Creates the list for a parent name on first use; the same item added twice under one parent
     * is stored twice.
     */
    static void putToInheritorRelation(ClassInfoProvidable item, String upper, Map<String, List<ClassInfoProvidable>> relation) {
        if (!relation.containsKey(upper)) {
            relation.put(upper, new ArrayList<>());
        }
        relation.get(upper).add(item);
    }

    /**
     * Accepts each direct inheritor before descending into that inheritor's own inheritors, so
     * results come in pre-order. The start name must equal a key exactly, and an unknown name
     * accepts nothing.
     */
    static void searchByInheritanceRecursively(Map<String, List<ClassInfoProvidable>> inheritRelation, String superOrInterfaceClassName, ClassListSearchAcceptor acceptHandler) {
        List<ClassInfoProvidable> inheritors = inheritRelation.get(superOrInterfaceClassName);
        if (inheritors == null) {
            return;
        }
        for (ClassInfoProvidable inheritor : inheritors) {
            acceptHandler.accept(inheritor);
            searchByInheritanceRecursively(inheritRelation, inheritor.getClassNameOrEmpty(), acceptHandler);

        }

    }
}
