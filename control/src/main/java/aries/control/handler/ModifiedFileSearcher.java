package aries.control.handler;

import aries.lang.BYTE;
import aries.lang.INT;
import aries.lang.LONG;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;
import aries.util.RestrictedPath;
import aries.util.StringSet;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicReference;

public class ModifiedFileSearcher {
  private static final StringSet restrictedDir = new StringSet(13, 1.0f);
  private static final AtomicReference<Byte> resultCode =
      new AtomicReference<>(Byte.valueOf((byte) 1));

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
  }

  public static TMAP search(long stime, long etime, String directoryName, int countLimit) {
    resultCode.set((byte) 1);
    TMAP result = new TMAP();
    TLIST list = new TLIST();
    searchAsList(list, stime, etime, directoryName, countLimit);
    result.put("count", new INT(list.size()));
    result.put("limitedList", list);
    result.put("searchModifiedFileResultCode", new BYTE(resultCode.get().byteValue()));
    return result;
  }

  private static void searchAsList(
      TLIST result, long stime, long etime, String directoryName, int countLimit) {
    if (directoryName != null) {
      if (isRestrictedDirectory(directoryName)) {
        resultCode.set((byte) 4);
      } else {
        File searchDirectory = new File(directoryName);
        if (searchDirectory.exists()
            && searchDirectory.isDirectory()
            && searchDirectory.canRead()) {
          searchWithFilterAndAddToList(
              result,
              searchDirectory,
              countLimit,
              new ModifiedFileFilter(stime, etime, countLimit),
              System.currentTimeMillis());
        }
      }
    }
  }

  private static boolean searchWithFilterAndAddToList(
      TLIST result, File directory, int countLimit, FileFilter filter, long startTime) {
    File[] files = directory.listFiles(filter);
    if (files != null) {
      for (File file : files) {
        if (System.currentTimeMillis() - startTime >= 3000L) {
          resultCode.set((byte) 2);
          return true;
        } else if (result.size() >= countLimit) {
          resultCode.set((byte) 3);
          return true;
        } else {
          TMAP record = new TMAP();
          record.put("fileName", TypeConverter.toSTRING(file.getName()));
          record.put("directory", TypeConverter.toSTRING(file.getPath().substring(0, file.getPath().length() - file.getName().length())));
          record.put("lastModified", new LONG(file.lastModified()));
          record.put("size", new LONG(file.length()));
          result.add(record);
        }
      }
    }

    if (result.size() >= countLimit
        || resultCode.get().byteValue() == 2
        || resultCode.get().byteValue() == 3) {
      return false;
    }

    files = directory.listFiles(new DirectoryFilter());
    if (files != null) {
      for (File each : files) {
        boolean stop = searchWithFilterAndAddToList(result, each, countLimit, filter, startTime);
        if (stop) {
          return false;
        }
      }
    }
    return false;
  }

  private static boolean isRestrictedDirectory(String directoryName) {
    String manipulateDirectoryName = RestrictedPath.manipulatePathName(directoryName);
    String directoryLowerCaseName = manipulateDirectoryName.toLowerCase();

    if (restrictedDir.contains(directoryLowerCaseName)) {
      return true;
    }
    return RestrictedPath.isRestrictedPrefixPath(directoryLowerCaseName);
  }

  private static class ModifiedFileFilter implements FileFilter {
    long stime;
    long etime;
    int countLimit;
    int searchedResultCount = 0;

    ModifiedFileFilter(long stime, long etime, int countLimit) {
      this.stime = stime;
      this.etime = etime;
      this.countLimit = countLimit;
    }

    public boolean accept(File file) {
      if (searchedResultCount >= countLimit) {
        resultCode.set((byte) 3);
        return false;
      }
      boolean target =
          file.canRead()
              && file.isFile()
              && file.lastModified() >= stime
              && file.lastModified() <= etime;

      if (target) {
        searchedResultCount++;
      }

      return target;
    }
  }

  private static class DirectoryFilter implements FileFilter {
    public boolean accept(File file) {
      return file.isDirectory() && file.canRead();
    }
  }
}
