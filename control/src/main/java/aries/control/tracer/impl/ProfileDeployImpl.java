/*
 * Traces war deployments. The start hook creates a deploy event with a new id and start time, and
 * the end hook completes that event and hands it to a background executor. The object returned by
 * deployWarStart must be passed back to deployWarEnd, which ignores any other type. Undeploy stops
 * all modules.
 */
package aries.control.tracer.impl;

import aries.base.ModuleManager;
import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileDeploy;
import aries.control.ControlModuleExecutors;
import aries.control.tracer.impl.deploy.CommonDeployTrace;
import aries.control.tracer.impl.deploy.ConditionOfFileSizeAndLastModifiedChange;
import aries.control.tracer.impl.deploy.DeployEventWithParameterAndReturn;
import aries.control.tracer.impl.deploy.StoringFileLastSizeAndModifiedToCacheFileVisitor;
import aries.lang.record.DeployEvent;
import aries.util.DateUtils;
import aries.util.IdGen;

public class ProfileDeployImpl implements IProfileDeploy {
    public ProfileDeployImpl() {
    }

    @Override
    public Object deployWarStart(Parameter parameter) {
        Logger.debug("I018", "start deploy at " + DateUtils.getTimestampString(System.currentTimeMillis()));

        return new DeployEventWithParameterAndReturn(
                new DeployEvent(IdGen.nextLong(), System.currentTimeMillis()),
                parameter
        );
    }

    @Override
    public void deployWarEnd(Object returnValue, Object deployEventWithParameterAndReturn, Throwable throwable) {
        if (!(deployEventWithParameterAndReturn instanceof DeployEventWithParameterAndReturn)) {
            return;
        }

        final DeployEventWithParameterAndReturn v = (DeployEventWithParameterAndReturn) deployEventWithParameterAndReturn;
        // The end time and return value are recorded before the config check, so the context is
        // completed even when deploy tracing is off.
        v.deployEvent.endTime = System.currentTimeMillis();
        v.setReturnValue(returnValue);

        // The flag is read on every end call, so changing it affects the next deployment that
        // finishes.
        if (!ConfigCache.getBoolean("enable_deploy_event_trace")) {
            return;
        }

        // Scanning the deployed files is done off the caller's thread
        ControlModuleExecutors.EXTRACT_DEPLOY_TARGET_PROCESSOR.submit(() ->
                CommonDeployTrace.getDeployTraceImpl(v).deploy(
                        v.deployEvent,
                        StoringFileLastSizeAndModifiedToCacheFileVisitor.INSTANCE,
                        ConditionOfFileSizeAndLastModifiedChange.INSTANCE));
    }

    @Override
    public void undeploy(Parameter parameter) {
        // Undeploying stops every module through ModuleManager, whatever the parameter holds.
        ModuleManager.stopAll();
    }
}
