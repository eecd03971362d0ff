/*
 * Supplies the condition that compares a deploy file with its cached size and modification time.
 */
package aries.control.tracer.impl.deploy;

import java.io.File;
import java.util.Map;

public class ConditionOfFileSizeAndLastModifiedChange {

    private ConditionOfFileSizeAndLastModifiedChange() {
    }

    /**
     * Always satisfied if it was the first time in the deploy server
     */
    public static final ConditionOfDeployTrace INSTANCE = new ConditionOfDeployTrace() {

        public boolean isSatisfying(File deployFile) {
            Map<File, DeployFile> fileToDeployedFile = CommonDeployTrace.getFileCacheOfMultipleDeployedFileSizeAndLastModifiedOrEmpty();
            DeployFile deployFileOrNull = fileToDeployedFile.get(deployFile);
            if (deployFileOrNull == null) {
                return true;
            }
            // Passes only when both length and modification time differ from the cached entry. A
            // file with a new size but the same timestamp fails.
            return deployFile.length() != deployFileOrNull.size && deployFile.lastModified() != deployFileOrNull.lastModified;
        }
    };
}
