/*
 * Lazily created shared file visitor that does nothing, used when a traversal cares only about
 * directories.
 */
package aries.control.directory;

import aries.control.util.FileVisitor;

import java.io.File;

public class DummyFileVisitor implements FileVisitor {

  private static FileVisitor instance;

  public static FileVisitor getInstance() {
    if (instance == null) {
      instance = new DummyFileVisitor();
    }
    return instance;
  }

  @Override
  public void visit(File f) {
    // Empty
  }

}
