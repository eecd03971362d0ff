/*
 * Callback given a directory and its total size; returning false keeps DirectoryUtil's walk out of
 * that directory.
 */
package aries.control.directory;

import java.io.File;

public interface DirectoryVisitor {

  boolean visit(File f, long sizeIncludeAllInsideFileAndDirectory);
}
