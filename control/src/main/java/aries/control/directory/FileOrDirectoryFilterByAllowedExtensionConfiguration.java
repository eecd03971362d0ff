/*
 * File filter for size checks driven by the configured list of extensions.
 */
package aries.control.directory;

import aries.base.config.ConfigCache;
import aries.base.util.ArrayUtils;

import java.io.File;
import java.io.FileFilter;

public class FileOrDirectoryFilterByAllowedExtensionConfiguration {

  private FileOrDirectoryFilterByAllowedExtensionConfiguration() {
    // Empty
  }

  public static final FileFilter INSTANCE = new FileFilter() {
    @Override
    public boolean accept(File resourceFile) {
      String fileName = resourceFile.getName();
      int dotPosition = fileName.lastIndexOf(".");
      // Directories are always accepted so that size scans can descend into them.
      if (resourceFile.isDirectory()) {
        return true;
      } else if (dotPosition > -1) {
        // The text after the last dot is used, e.g. "a.tar.gz" gives "gz"; files without a dot are
        // rejected.
        String currentExtension = fileName.substring(dotPosition + 1);
        String[] allowedExtensions = ConfigCache.getValues("resource_modification_check_file_extension");
        // The list is read on every call, and an empty list allows any file that has an extension.
        if (allowedExtensions.length == 0 || ArrayUtils.containsByEquals(allowedExtensions, currentExtension)) {
          return true;
        }
      }
      return false;
    }
  };
}
