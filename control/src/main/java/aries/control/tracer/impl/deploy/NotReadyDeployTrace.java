/*
 * Placeholder returned when a tracer's prepare fails. It sends and caches nothing, and its deploy
 * always reports true.
 */
package aries.control.tracer.impl.deploy;

import aries.base.log.Logger;
import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;

public class NotReadyDeployTrace implements DeployTrace {

    public boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
        // Logs the intercepted call for diagnosis and always accepts it.
        Logger.info("D010", "Deploy tracer need more information for trace");
        Logger.debug("D010", deployEventWithParameterAndReturn.toString());
        return true;
    }

    public boolean deploy(
            DeployEvent event,
            FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor,
            ConditionOfDeployTrace... conditionOfDeployTraces) {
        return true;
    }
}
