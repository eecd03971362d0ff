/*
 * Lists ".class" entries found in a jar or zip file or under a directory tree, turns each into a
 * dotted class name, and marks it used when the loaded set contains that name. Results are built
 * as maps and collected until countLimit is reached. The list and its size are returned together.
 */
package aries.control.util;

import aries.lang.BOOL;
import aries.lang.INT;
import aries.lang.LONG;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;
import aries.logger.CommonLogger;

import java.io.File;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassFromDirectoryOrFileSearcher {
    private static final String EXTENSION = ".class";

    private ClassFromDirectoryOrFileSearcher() {
    }

    /**
     * "count" is the size of the limited list, so it never exceeds countLimit and is not the total
     * number of classes present.
     */
    public static TMAP search(SortedSet<String> loadedClasses, byte searchType, String directoryOrFileName,
                              int countLimit) {
        TMAP result = new TMAP();
        TLIST list = search(loadedClasses, directoryOrFileName, searchType, countLimit);
        result.put("count", new INT(list.size()));
        result.put("limitedList", list);
        return result;
    }

    /**
     * The kind of source is chosen by name suffix first, so a directory named "x.jar" is opened as
     * a jar; that fails in the catch and is logged, giving an empty list.
     */
    private static TLIST search(SortedSet<String> loadedClasses, String prefix, int searchType, int countLimit) { // prefix is a jar/zip file or a directory
        File directoryOrFile = new File(prefix);
        if (!isReadableAndExist(directoryOrFile)) {
            return new TLIST();
        }

        TLIST r = new TLIST();
        if (isJarOrZipFile(prefix)) { // jar or zip
            searchFromFile(r, loadedClasses, prefix, searchType, countLimit); // "prefix" is a jar file name
        } else if (directoryOrFile.isDirectory()) { // directory
            searchFromDirectory(r, loadedClasses, "", prefix, searchType, countLimit); // "prefix" is a directory name, "target" is a directory that is included "prefix" on recursive call.
        }

        return r;
    }

    private static void searchFromFile(TLIST result, SortedSet<String> loadedClasses, String jarOrZipFileName, int searchType, int countLimit) {
        File searchTarget = new File(jarOrZipFileName);
        try (JarFile jarFile = new JarFile(jarOrZipFileName)) {
            Enumeration<? extends JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                // The limit is checked before each entry, so at most countLimit records are added.
                if (result.size() >= countLimit) {
                    return;
                }
                JarEntry entry = entries.nextElement();
                searchFrom(result, loadedClasses, jarOrZipFileName, searchType, entry.getName(), searchTarget, false);
            }
        } catch (Exception e) {
            CommonLogger.error(e);
        }
    }

    private static void searchFrom(TLIST result, SortedSet<String> loadedClasses, final String jarOrZipFileName, int searchType, String name, File searchTarget, boolean isDirectory) {
        // Entries that do not end in ".class", including directory entries, add nothing.
        if (!name.endsWith(EXTENSION)) {
            return;
        }
        String clazz = convertClassNameDirectoryBaseToPackageBase(name);
        // For example, "a/b/C.class" becomes "a.b.C" before the set lookup.
        boolean included = loadedClasses.contains(clazz);

        // Any searchType other than the three codes adds nothing.
        switch (searchType) {
            // search only unused classes
            case ClassFromDirectoryOrFileSearchTypeDef.SEARCH_ONLY_UNUSED:
                // For jar entries, searchTarget is the jar itself, so the record carries the jar's
                // modification time and name; for directory files it carries the file's own time
                // and an empty jar name.
                if (!included) createAndAddRecord(result, clazz, searchTarget, jarOrZipFileName, isDirectory ? null : searchTarget, false);
                break;
            // search only used classes
            case ClassFromDirectoryOrFileSearchTypeDef.SEARCH_ONLY_USED:
                if (included) createAndAddRecord(result, clazz, searchTarget, jarOrZipFileName, isDirectory ? null : searchTarget, true);
                break;
            // search all classes
            case ClassFromDirectoryOrFileSearchTypeDef.SEARCH_ALL:
                createAndAddRecord(result, clazz, searchTarget, jarOrZipFileName, isDirectory ? null : searchTarget, included);
                break;
        }
    }

    private static void searchFromDirectory(TLIST result, SortedSet<String> loadedClasses, String target, String prefix, int searchType, int countLimit) {
        // target is the path relative to prefix and ends with a separator, starting at "" for the
        // top directory.
        File[] files = new File(prefix + File.separator + target).listFiles();
        int fileCount = files != null ? files.length : 0;

        // Class files in a directory are handled before its subdirectories; both loops stop once
        // the shared result reaches countLimit.
        for (int i = 0; i < fileCount && result.size() < countLimit; i++) {
            if (!files[i].isFile() || !files[i].canRead()) continue;
            if (files[i].getName().endsWith(EXTENSION)) {
                // The relative path, such as "a/b/C.class", serves as the entry name, so package
                // names come from the directory layout.
                searchFrom(result, loadedClasses, prefix + File.separator + target, searchType, target + files[i].getName(), files[i], true);
            }
        }

        for (int i = 0; i < fileCount && result.size() < countLimit; i++) {
            if (!files[i].isDirectory() || !files[i].canRead()) continue;
            searchFromDirectory(result, loadedClasses, target + files[i].getName() + File.separator, prefix, searchType, countLimit);
        }
    }

    private static void createAndAddRecord(TLIST result, String clazz, File searchTarget, String directory, File jarFile, boolean used) {
        TMAP record = new TMAP();
        record.put("className", TypeConverter.toSTRING(clazz));
        record.put("lastModified", new LONG(searchTarget.lastModified()));
        record.put("jarFileName", TypeConverter.toSTRING(jarFile == null ? "" : jarFile.getName()));
        record.put("directory", TypeConverter.toSTRING(directory));
        record.put("used", new BOOL(used));
        result.add(record);
    }

    private static String convertClassNameDirectoryBaseToPackageBase(String name) {
        // Only the last ".class" is stripped; both separator styles then become dots.
        name = name.substring(0, name.lastIndexOf(EXTENSION));
        return name.replace('/', '.').replace('\\', '.');
    }

    private static boolean isJarOrZipFile(String directoryOrFileName) {
        return directoryOrFileName.toLowerCase().endsWith(".jar") || directoryOrFileName.toLowerCase().endsWith(".zip");
    }

    private static boolean isReadableAndExist(File directoryOrJarFile) {
        return directoryOrJarFile.canRead() && directoryOrJarFile.exists();
    }
}
