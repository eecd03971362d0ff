/*
 * Scans every class in the map and passes each one whose name contains the keyword, ignoring case,
 * to the acceptor, in the map's iteration order.
 */
package aries.util;

public class ClassListSearchByIndexOfClassName {

    public static final ClassListSearch INSTANCE = (all, keyword, acceptor) -> {
        for (ClassInfoProvidable one : all.values()) {
            if (isClassNameMatchBySubstringKeyword(one.getClassNameOrEmpty(), keyword)) {
                acceptor.accept(one);
            }
        }
    };

    private ClassListSearchByIndexOfClassName() {
    }


    /**
     * Both sides are lowercased, so "list" matches "java.util.ArrayList"; an empty keyword matches
     * every class.
     */
    private static boolean isClassNameMatchBySubstringKeyword(String className, String keyword) {
        return className.toLowerCase()
                .contains(keyword.toLowerCase());
    }
}
