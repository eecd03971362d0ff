package aries.control.util;

import java.io.File;

/**
 * 指定されたファイルまたはディレクトリに対して処理を行います。
 */
public interface FileVisitor {
    /**
     * 指定されたファイルまたはディレクトリに対して処理を行います。
     * @param fileOrDir ファイルまたはディレクトリ。
     */
	void visit(File fileOrDir);

}
