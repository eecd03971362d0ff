/*
 * One yes/no check on a deploy file, combined with others by MergedConditionOfDeployTrace.
 */
package aries.control.tracer.impl.deploy;

import java.io.File;

public interface ConditionOfDeployTrace {

    boolean isSatisfying(File deployFile);
}
