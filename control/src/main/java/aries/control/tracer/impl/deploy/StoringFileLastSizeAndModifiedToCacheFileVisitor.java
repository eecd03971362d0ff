/*
 * Visitor that records a traced deploy file's current length and modification time in the
 * persisted cache.
 */
package aries.control.tracer.impl.deploy;

import aries.control.util.FileVisitor;

import java.io.File;
import java.util.Map;

public class StoringFileLastSizeAndModifiedToCacheFileVisitor {

    private StoringFileLastSizeAndModifiedToCacheFileVisitor() {

    }

    public static final FileVisitor INSTANCE =new FileVisitor() {

        public void visit(File deployFile) {
            // A read-modify-write: the whole cache is loaded, this file's entry is replaced, and
            // the full map is written back.
            Map<File, DeployFile> map = CommonDeployTrace.getFileCacheOfMultipleDeployedFileSizeAndLastModifiedOrEmpty();
            map.put(deployFile, new DeployFile(deployFile.length(), deployFile.lastModified()));
            CommonDeployTrace.writeDeployedFileLastSizeAndModifiedToCacheFile(map);
        }
    };
}
