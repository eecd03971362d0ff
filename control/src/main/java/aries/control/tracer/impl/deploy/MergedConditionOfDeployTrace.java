/*
 * Combines conditions with AND. Every condition is evaluated, even after one has failed.
 */
package aries.control.tracer.impl.deploy;

import java.io.File;

public class MergedConditionOfDeployTrace {

    private MergedConditionOfDeployTrace() {
    }

    public static boolean isSatisfying(File deployFile, ConditionOfDeployTrace... conditionOfDeployTraces) {
        boolean satisfying=true;
        for (ConditionOfDeployTrace conditionOfDeployTrace : conditionOfDeployTraces) {
            // With no conditions the result stays true.
            satisfying &= conditionOfDeployTrace.isSatisfying(deployFile);
        }
        return satisfying;
    }
}
