/*
 * A two-step contract. prepare pulls what a tracer needs from the intercepted call and reports
 * whether it is usable. deploy then sends the archive if every condition holds.
 */
package aries.control.tracer.impl.deploy;

import aries.control.util.FileVisitor;
import aries.lang.record.DeployEvent;

public interface DeployTrace {

    boolean prepare(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn);

    /**
     * @return true if deploy done otherwise false.
     */
    boolean deploy(
            DeployEvent eventAlreadySentMachineKeyAndTimeInfo,
            FileVisitor storingFileLastSizeAndModifiedToCacheFileVisitor,
            ConditionOfDeployTrace... conditionOfDeployTraces);
}
