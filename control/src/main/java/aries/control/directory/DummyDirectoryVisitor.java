/*
 * Lazily created shared visitor that accepts every directory, so a traversal using it enters every
 * directory within the depth limit.
 */
package aries.control.directory;

import java.io.File;

public class DummyDirectoryVisitor implements DirectoryVisitor {

  private static DirectoryVisitor instance;

  public static DirectoryVisitor getInstance() {
    if (instance == null) {
      instance = new DummyDirectoryVisitor();
    }
    return instance;
  }

  @Override
  public boolean visit(File f, long sizeIncludeAllInsideFileAndDirectory) {
    return true;
  }
}
