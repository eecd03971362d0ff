/*
 * Traces a deployment at the JEUS injection point. prepare picks a description object and a
 * Boolean from the intercepted arguments. deploy asks the description for its application path by
 * reflection, then sends the archive at that path and records it in the cache.
 */
package aries.control.tracer.impl.deploy;

import aries.base.log.Logger;
import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;
import aries.util.FileUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.zip.ZipFile;

public class JeusDeployTrace implements DeployTrace {

    /**
     * Set by prepare and read reflectively for its application path.
     */
    Object description;
    /**
     * Only logged when true; it does not change whether tracing happens.
     */
    Boolean isBootFlag;

    public boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
        Object[] values = deployEventWithParameterAndReturn.parameter.getValues();
        for (Object value : values) {
            // When several arguments match, the last one wins. Both fields must be found for
            // prepare to succeed.
            if (value != null && value.getClass().getName().equals("jeus.deploy.deployer.description.ApplicationDeploymentDescription")) {
                description = value;
            } else if (value instanceof Boolean) {
                isBootFlag = (Boolean) value;
            }
        }
        return description != null && isBootFlag != null;
    }

    public boolean deploy(
            DeployEvent event,
            FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor,
            ConditionOfDeployTrace... conditionOfDeployTraces) {
        if (isBootFlag) {
            Logger.debug("I010", "Jeus application distribution when boot");
        }
        ZipFile deployFile = null;
        try {
            File file = getNullableDeployFile();
            // An exploded directory, or a file failing any condition, is skipped without sending
            // anything.
            if (file.isDirectory() || !MergedConditionOfDeployTrace.isSatisfying(file, conditionOfDeployTraces)) {
                return false;
            }
            deployFile = new ZipFile(file);
            // Only the file name is stored here, while the other tracers store the absolute path.
            event.fileName = file.getName();
            event.fileSize = file.length();
            event.fileLastModified = file.lastModified();
            CommonDeployTrace.extractDeployingResourceAndSendWithDeployEvent(event, deployFile);
            storingFileLastSizeAndModifiedToCacheFileVisitor.visit(file);
            return true;
        } catch (Exception e) {
            Logger.info("I010", event + " " + e);
            Logger.debug("I010", e);
            return false;
        } finally {
            FileUtil.close(deployFile);
        }
    }

    private File getNullableDeployFile() throws Exception {
        Method method = description.getClass().getDeclaredMethod("getApplicationPath");
        method.setAccessible(true);
        String deployFilePath = (String) method.invoke(description);
        return new File(deployFilePath);
    }
}
