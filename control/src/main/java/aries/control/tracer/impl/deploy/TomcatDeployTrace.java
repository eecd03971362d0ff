/*
 * The deploy step shared by both Tomcat-style tracers. It checks conditions on the war file, fills
 * the event's file fields, sends the event and entries, and records the file in the cache.
 */
package aries.control.tracer.impl.deploy;

import aries.base.log.Logger;
import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class TomcatDeployTrace {

    protected boolean deploy(DeployEvent event, File warFile, FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor, ConditionOfDeployTrace... conditionOfDeployTraces) {
        if (!isSatisfying(warFile, conditionOfDeployTraces)) {
            return false;
        }
        event.fileName = warFile.getAbsolutePath();
        event.fileSize = warFile.length();
        event.fileLastModified = warFile.lastModified();
        try {
            ZipFile war = new ZipFile(warFile);
            CommonDeployTrace.extractDeployingResourceAndSendWithDeployEvent(event, war);
        } catch (IOException e) {
            Logger.debug("D010", e.getMessage(), 10);
        }
        storingFileLastSizeAndModifiedToCacheFileVisitor.visit(warFile);
        return true;
    }

    private boolean isSatisfying(File warFile, ConditionOfDeployTrace... conditionOfDeployTraces) {
        // A null war file fails before any condition runs.
        return warFile != null && MergedConditionOfDeployTrace.isSatisfying(warFile, conditionOfDeployTraces);
    }
}
