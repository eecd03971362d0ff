/*
 * Tracer chosen for NOT_SUPPORTED. prepare logs the intercepted object and its parameters, and
 * deploy sends nothing but reports true.
 */
package aries.control.tracer.impl.deploy;

import aries.base.log.Logger;
import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;

public class NotSupportDeployTrace implements DeployTrace {

    public boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
        Logger.info("D010", "Deploy tracer not support current environment("
                + deployEventWithParameterAndReturn.parameter.getThis() + deployEventWithParameterAndReturn.parameter.toString() + ")");
        // Always accepts, so the factory keeps this tracer rather than switching to
        // NotReadyDeployTrace.
        return true;
    }

    public boolean deploy(
            DeployEvent event,
            FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor,
            ConditionOfDeployTrace... conditionOfDeployTraces) {
        return true;
    }
}
