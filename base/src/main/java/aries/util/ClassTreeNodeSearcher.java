/*
 * Lists the children of one node in a package tree built from dotted class names: sub-package
 * tokens first in sorted order, then classes directly under the path, then the sorted method
 * descriptions when the path itself names a known class. Each child is a map with a key, a node
 * type (1 package, 2 class, 3 method), the language type and a hasChild flag. Class nodes take
 * their simple name from the language-specific method description parser.
 */
package aries.util;

import aries.lang.BOOL;
import aries.lang.BYTE;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClassTreeNodeSearcher {
    private ClassTreeNodeSearcher() {
    }

    public static TLIST search(String[] path, boolean onlyProfilable, byte languageType, SortedMap<String, ClassInfoProvidable> all) {
        String asClassName = StringUtils.arrayToString(path, ".");

        // For path ["a","b"] the class name is "a.b" and the prefix "a.b."; an empty path gives
        // prefix "", so top-level packages and classes are listed.
        String asPackagePrefix = path.length == 0 ? "" : asClassName + ".";
        TLIST r = new TLIST();
        SortedSet<String> packageTokens = new TreeSet<>();
        List<TMAP> classNodeMaps = new ArrayList<>();

        extractChildPackageTokensAndClassNodes(onlyProfilable, languageType, all, asPackagePrefix, packageTokens, classNodeMaps);

        for (String packageToken : packageTokens) {
            r.add(createPackageNodeMap(languageType, packageToken));
        }

        for (TMAP classNodeMap : classNodeMaps) {
            r.add(classNodeMap);
        }

        // When the joined path is itself a class, its method descriptions are sorted in place and
        // appended after the package and class nodes.
        ClassInfoProvidable matchingClassOrNull = all.get(asClassName);
        if (matchingClassOrNull != null) {
            String[] methodDescriptions = matchingClassOrNull.getMethodDescription();
            Arrays.sort(methodDescriptions);
            for (String methodDescription : methodDescriptions) {
                r.add(createMethodNodeMap(languageType, methodDescription));
            }
        }
        return r;
    }

    /**
     * For each class under the prefix, skipping non-profilable ones when asked, this looks at the
     * segment right after the prefix. With no further dot, the class is a direct child. Otherwise
     * the segment becomes a sub-package token, unless the prefix plus that segment is itself a
     * class name.
     */
    private static void extractChildPackageTokensAndClassNodes(boolean onlyProfilable, byte languageType,
                                                               SortedMap<String, ClassInfoProvidable> all,
                                                               String packagePrefix,
                                                               SortedSet<String> packageTokens,
                                                               List<TMAP> classNodeMaps) {
        for (ClassInfoProvidable item : all.values()) {
            if (onlyProfilable && !item.isCanProfile()) {
                continue;
            }


            // Empty names are skipped explicitly because with an empty prefix startsWith alone
            // would accept them, and they would become nameless class nodes.
            if (item.getClassNameOrEmpty().equals("") || !item.getClassNameOrEmpty().startsWith(packagePrefix)) {
                continue;
            }

            //Seeing the end of main line of package.
            int nextDotOrN1 = item.getClassNameOrEmpty().indexOf(".", packagePrefix.length());

            // With prefix "a." and name "a.b.C" the next dot is at index 3, giving childPath "a.b"
            // and token "b"; for "a.D" no dot follows index 2, so it is a class child.
            boolean classChild = nextDotOrN1 == -1;
            if (classChild) {
                classNodeMaps.add(createClassNodeMap(languageType, item.getClassNameOrEmpty()));
                continue;
            }

            String childPath = item.getClassNameOrEmpty().substring(0, nextDotOrN1);

            // If childPath is a known class, as "a.B" is for "a.B.Inner", no package token is
            // added; that class is listed as a class child through its own entry.
            boolean subPackage = !all.containsKey(childPath);
            if (subPackage) {
                String packageToken = item.getClassNameOrEmpty().substring(packagePrefix.length(), nextDotOrN1);
                // The sorted set drops the repeated token that many classes in one sub-package
                // produce and keeps the tokens alphabetical.
                packageTokens.add(packageToken);
            }
        }
    }


    private static TMAP createClassNodeMap(byte languageType, String className) {
        // The class name gets ".a()V" appended so it has the shape of a full method description.
        // With the .NET parser, "x.y.Z.a()V" gives "Z"; "" is the default when no name is found.
        String simpleClassName =
                FullMethodDescriptionParserFactory.getInstanceByLanguageType(languageType)
                        .getSimpleClassName(className + ".a()V", "");
        TMAP map = createCommonTMAP(languageType, simpleClassName, (byte) 2, true);
        map.put("simpleClassName", TypeConverter.toSTRING(simpleClassName));
        return map;
    }

    private static TMAP createMethodNodeMap(byte languageType, String methodDescription) {
        // Method nodes never have children; the key is the method description exactly as the class
        // reports it.
        TMAP map = createCommonTMAP(languageType, methodDescription, (byte) 3, false);
        map.put("classPartRemovedFullMethodDescription", TypeConverter.toSTRING(methodDescription));
        return map;
    }

    private static TMAP createPackageNodeMap(byte languageType, String token) {
        TMAP map = createCommonTMAP(languageType, token, (byte) 1, true);
        map.put("packageNodeName", TypeConverter.toSTRING(token));
        return map;
    }

    private static TMAP createCommonTMAP(byte languageType, String key, byte type, boolean hasChild) {
        TMAP map = new TMAP();
        map.put("key", TypeConverter.toSTRING(key));
        map.put("nodeType", new BYTE(type));
        map.put("languageType", new BYTE(languageType));
        map.put("hasChild", new BOOL(hasChild));
        return map;
    }
}
