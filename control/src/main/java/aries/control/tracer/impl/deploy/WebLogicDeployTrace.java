/*
 * Traces a WEBLOGIC deployment. prepare keeps the intercepted deployment object. deploy reaches
 * that object's application root file through the getApplicationContext method and the
 * applicationRootFile field, then sends that archive when it is a plain file and every condition
 * passes.
 */
package aries.control.tracer.impl.deploy;

import aries.base.log.Logger;
import aries.base.util.ClassUtility;
import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.ZipFile;

public class WebLogicDeployTrace implements DeployTrace {

    private Object baseDeployment;

    public boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
        baseDeployment = deployEventWithParameterAndReturn.parameter.getThis();
        return baseDeployment != null;
    }

    public boolean deploy(
            DeployEvent event,
            FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor,
            ConditionOfDeployTrace... conditionOfDeployTraces) {
        File applicationRootFile = getNullableApplicationRootFilePath();
        // A null root, an exploded directory or a failed condition ends the trace without sending
        // or caching anything.
        if (applicationRootFile == null
                || applicationRootFile.isDirectory()
                || !MergedConditionOfDeployTrace.isSatisfying(applicationRootFile, conditionOfDeployTraces)) {
            return false;
        }
        event.fileName = applicationRootFile.getAbsolutePath();
        event.fileSize = applicationRootFile.length();
        event.fileLastModified = applicationRootFile.lastModified();
        ZipFile file = null;
        try {
            file = new ZipFile(applicationRootFile);
            CommonDeployTrace.extractDeployingResourceAndSendWithDeployEvent(event, file);
        } catch (IOException e) {
            Logger.debug(e);
        }
        storingFileLastSizeAndModifiedToCacheFileVisitor.visit(applicationRootFile);
        return true;
    }

    private File getNullableApplicationRootFilePath() {
        String deployDescription = baseDeployment.toString();
        // An empty toString result is treated as having no deployment information and yields null.
        if (deployDescription != null && deployDescription.length() > 0) {
            try {
                Method m = baseDeployment.getClass().getMethod("getApplicationContext");
                Object applicationContext = m.invoke(baseDeployment);
                return (File) ClassUtility.getDeclaredFieldValue(applicationContext, "applicationRootFile");
            } catch (Exception e) {
                Logger.debug(e);
                return null;
            }
        } else {
            return null;
        }
    }
}
