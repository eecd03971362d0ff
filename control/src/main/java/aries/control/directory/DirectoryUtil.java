/*
 * Tracks directory sizes to detect changes under a root directory. It walks the tree through a
 * recursive visitor up to a configured depth and records each directory's total size in one static
 * map. Later passes compare a fresh size against that map to decide which directories count as
 * modified. updateLastSize seeds or refreshes the map before
 * visitModifiedDirectoriesIncludeSelfRecursively reports changes. The map can be saved to a cache
 * file and read back between runs. All of this state is static and shared by every caller.
 */
package aries.control.directory;

import aries.base.config.ConfigCache;
import aries.control.util.FileObjectStreamUtil;
import aries.control.util.FileVisitor;
import aries.nio.ThreadUtil;
import aries.util.RestrictedPath;
import aries.util.StringSet;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DirectoryUtil {

  /**
   * Keyed by File, so entries match by path; holds the last total size seen for each directory,
   * including everything beneath it.
   */
  static final Map<File, Long> DIRECTORY_TO_LAST_SIZE = new HashMap<>();

  private static final StringSet restrictedDir = new StringSet(13, 1.0f);

  static {
    restrictedDir.put("/");
    restrictedDir.put("c:/");
    restrictedDir.put("d:/");
    restrictedDir.put("e:/");
    restrictedDir.put("f:/");
    restrictedDir.put("g:/");
    restrictedDir.put("h:/");
    restrictedDir.put("i:/");
    restrictedDir.put("j:/");
    restrictedDir.put("k:/");
    restrictedDir.put("l:/");
    restrictedDir.put("m:/");
    restrictedDir.put("n:/");

    restrictedDir.put("/home");
  }

  private DirectoryUtil() {
    // Empty
  }

  /**
   * The lowercased name is checked against the fixed set of roots above (Unix root, drive roots c:
   * to n:, and /home), so "C:/" matches "c:/"; anything else is delegated to RestrictedPath with
   * the same lowercased text.
   */
  static boolean isRestrictedDirectory(String directoryName) {
    String manipulateDirectoryName = RestrictedPath.manipulatePathName(directoryName);
    String directoryLowerCaseName = manipulateDirectoryName.toLowerCase();
    if (restrictedDir.contains(directoryLowerCaseName)) {
      return true;
    }
    return RestrictedPath.isRestrictedPath(directoryLowerCaseName);
  }

  static String replaceWindowsSeparatorToUnixSeparator(String directoryName) {
    // The regex matches one or more backslashes in a row, so a run collapses into a single slash,
    // e.g. a\\b\c becomes a/b/c.
    return directoryName.replaceAll("\\\\+", "/");
  }

  public static void visitAllSubFilesRecursively(File dir, FileVisitor visitor,
                                                 DirectoryVisitor directoryVisitor, int depthLimit) {
    visitAllSubFilesRecursively(dir, visitor, directoryVisitor, 1, depthLimit);
  }

  /**
   * Depth starts at 1 for the entries of dir. A subdirectory is visited and entered only while
   * depth <= depthLimit, so with depthLimit 2, directories three levels down are not visited, but
   * files at that level still reach the file visitor. A false return from directoryVisitor skips
   * that subtree. A null listing (not a directory or unreadable) ends this branch silently.
   */
  private static void visitAllSubFilesRecursively(File dir, FileVisitor visitor, DirectoryVisitor directoryVisitor,
                                                  int depth, int depthLimit) {
    File[] list = dir.listFiles();
    if (list == null) {
      return;
    }
    for (File f : list) {
      if (f.isFile()) {
        visitor.visit(f);
      } else if (f.isDirectory() && (depth <= depthLimit)) {
        // getSize walks the whole subtree of f on every visit, independent of depthLimit.
        if (directoryVisitor.visit(f, getSize(f))) {
          visitAllSubFilesRecursively(f, visitor, directoryVisitor, depth + 1, depthLimit);
        }
      }
    }
  }

  /**
   * With byUpdateConfig true, only directories missing from the map get a baseline; with false,
   * every directory's stored size is overwritten.
   */
  static void updateLastSize(String rootDirectory, boolean byUpdateConfig) {
    File rootDirectoryFile = new File(rootDirectory);
    // The root needs its own entry because the traversal below only reports subdirectories.
    if (isNeedUpdate(rootDirectoryFile, byUpdateConfig)) {
      setDirectoryToLastSize(rootDirectoryFile, getSize(rootDirectoryFile));
    }
    visitAllSubFilesRecursively(rootDirectoryFile, DummyFileVisitor.getInstance(), (directory, sizeIncludeAllInsideFileAndDirectory) -> {
      if (isNeedUpdate(directory, byUpdateConfig)) {
        setDirectoryToLastSize(directory, sizeIncludeAllInsideFileAndDirectory);
      }
      // Always true, so the walk covers the tree down to the configured depth limit.
      return true;
    }, ConfigCache.getInt("resource_modification_check_directory_depth_limit"));
  }

  private static boolean isNeedUpdate(File directory, boolean byUpdateConfig) {
    if (!byUpdateConfig) {
      return true;
    }
    return !DIRECTORY_TO_LAST_SIZE.containsKey(directory);
  }

  /**
   * The root is checked first; if the visitor rejects it, no subdirectory is examined. Below it,
   * the visitor's return value decides whether each changed directory's subtree is entered.
   */
  static void visitModifiedDirectoriesIncludeSelfRecursively(File validDirectory, DirectoryVisitor visitor,
                                                             boolean sendAll) {
    boolean continuous = visitDirectoryAndUpdateLastSize(validDirectory, visitor, sendAll);
    if (!continuous) {
      return;
    }
    visitAllSubFilesRecursively(validDirectory, DummyFileVisitor.getInstance(), (directory, sizeIncludeAllInsideFileAndDirectory) ->
            visitDirectoryAndUpdateLastSize(directory, visitor, sendAll),
            ConfigCache.getInt("resource_modification_check_directory_depth_limit"));
  }

  private static boolean visitDirectoryAndUpdateLastSize(File directory, DirectoryVisitor directoryVisitor,
                                                         boolean sendAll) {
    // With sendAll set, every directory is recorded and passed to the visitor whether or not its
    // size changed.
    if (sendAll || isModified(directory)) {
      return markDirectoryLastSizeAndExecuteDirectoryVisitor(directory, directoryVisitor);
    }
    // An unchanged directory returns true so the walk still descends into it.
    return true;
  }

  private static boolean markDirectoryLastSizeAndExecuteDirectoryVisitor(File directory, DirectoryVisitor directoryVisitor) {
    long sizeIncludeAllInsideFileAndDirectory = getSize(directory);
    // The new size is stored before the visitor runs, so the next check compares against this
    // pass.
    setDirectoryToLastSize(directory, sizeIncludeAllInsideFileAndDirectory);
    return directoryVisitor.visit(directory, sizeIncludeAllInsideFileAndDirectory);
  }

  private static boolean isModified(File directory) {
    // A directory seen for the first time only gets a baseline and is reported unmodified; a
    // change is detected from the second check on.
    if (DIRECTORY_TO_LAST_SIZE.containsKey(directory)) {
      return getSize(directory) != DIRECTORY_TO_LAST_SIZE.get(directory);
    }
    setDirectoryToLastSize(directory, getSize(directory));
    return false;
  }

  static long getSize(File directory) {
    return getSize(directory, Integer.MAX_VALUE, null);
  }

  /**
   * The result starts with the directory entry's own length. directoryDepth stays 1, so each
   * nested call receives the limit minus one; at limit 1, subdirectories add only their own
   * length. Entries rejected by the filter are neither counted nor included. For a plain file or
   * an unreadable directory, only its length is returned.
   */
  private static long getSize(File directory, int directoryDepthLimit, FileFilter fileFilterOrNull) {
    long loopCount = 0;
    long size = directory.length();
    int directoryDepth = 1;
    File[] files = directory.listFiles();
    if (files == null || (!directory.isDirectory())) {
      return size;
    }
    for (File fileOrDirectory : files) {
      if (fileFilterOrNull == null || fileFilterOrNull.accept(fileOrDirectory)) {
        ++loopCount;
        // Pause briefly every 100 entries to limit I/O load
        if (loopCount % 100 == 0) {
          ThreadUtil.sleep(10);
        }
        if (fileOrDirectory.isDirectory() && directoryDepth < directoryDepthLimit) {
          size += getSize(fileOrDirectory, directoryDepthLimit - directoryDepth, fileFilterOrNull);
        } else {
          size += fileOrDirectory.length();
        }
      }
    }
    return size;
  }

  static void setDirectoryToLastSize(File directory, long size) {
    DIRECTORY_TO_LAST_SIZE.put(directory, size);
  }

  /**
   * Returns the live map itself, so callers' changes affect later comparisons.
   */
  static Map<File, Long> getDirectoryToLastSize() {
    return DIRECTORY_TO_LAST_SIZE;
  }

  static void writeDirectoryToLastSizeToCacheFile(String cacheFileName) {
    FileObjectStreamUtil.writeObject(cacheFileName, DIRECTORY_TO_LAST_SIZE);
  }

  static Map<File, Long> readDirectoryToLastSizeFromCacheFileOrEmpty(String cacheFileName) {
    // The cast is unchecked; an empty map is passed to the reader as its fallback value.
    return (Map<File, Long>) FileObjectStreamUtil.readObject(cacheFileName, Collections.emptyMap());
  }
}
