/*
 * Records one batch step profile item at a time on the current ActiveObject, bracketing a step's
 * run with start and end. start declines when there is no ActiveObject, the profile is full, or a
 * batch item is already open. Otherwise it builds a PiBatch from the transaction's start time and
 * CPU, names it after the step execution, and pushes it onto the profile. end takes the object
 * start returned and computes elapsed wall and CPU time from the same bases. It then raises an
 * exception event or profile when a throwable is given, adds to the batch count and time, and
 * resets batch.started and batch.profile so the next start is allowed.
 */
package aries.runtime.batch;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.profile.IProfileSpringBatch;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.profile.PiBatch;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

public class ProfileSpringBatchTrace implements IProfileSpringBatch {
    /**
     * Obtained once from the shared meter instance; both start and end read the current
     * ActiveObject from it, so they must run where getOrNull returns the same object.
     */
    private final ActiveObjectMeter activeObjectMeter;

    private final SpringBatchNameResolver nameResolver;

    public ProfileSpringBatchTrace() {
        activeObjectMeter = ActiveObjectMeter.getInstance();
        nameResolver = new SpringBatchNameResolver();
    }

    public Object start(int batchStepHash, String batchStepFullName, Parameter adviceParameterValue) {
        return startBatch(batchStepHash, batchStepFullName, adviceParameterValue);
    }

    private Object startBatch(int batchStepHash, String batchStepFullName, Parameter adviceParameterValue) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        // batch.started blocks a second, nested batch item while one is open; returning null makes
        // end skip the call entirely.
        if (activeObject == null || activeObject.checkAllProfileMaxSize() || activeObject.batch.started) {
            return null;
        }
        
        try {
            // The item's start values come from the transaction's start time and start CPU.
            // measureProfileOrNull later pairs these with the same bases to get the elapsed
            // values.
            PiBatch profileBatchItem = new PiBatch(
                ProfileUtil.calcStartTimeToLong(activeObject.startTime), ProfileUtil.calculateBatchCpuTime(activeObject.startCpu));
            activeObject.batch.started = true;
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.BATCH_EXECUTING;
            naming(adviceParameterValue, activeObject, profileBatchItem);

            activeObject.batch.profile = profileBatchItem;
            // The matching popProfile is in endBatch's finally block.
            activeObject.pushProfile(profileBatchItem);

            return profileBatchItem;
        } catch (Exception ignoreEx) {
            // The failure is reported and null is returned, so the paired end call does nothing.
            ActiveObjectErrorRaiser.whenOccurThrowable(ignoreEx);
            return null;
        }
    }

    public void end(Object stat, Throwable throwable) {
        // A null stat means start declined or failed, so there is no item to close.
        if (stat == null) {
            return;
        }
        endBatch(stat, throwable);
    }

    private void endBatch(Object stat, Throwable throwable) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        PiBatch profileBatchItem = null;
        try {
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.BATCH_EXECUTED;
            profileBatchItem = measureProfileOrNull(activeObject, stat, throwable);
            // The throwable is handed over together with the enable_batch_exception_event setting,
            // which is read on every call.
            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(
                activeObject, throwable, (short) 1026, null, ConfigCache.getBoolean("enable_batch_exception_event"));
            updateInActiveObjectState(activeObject, profileBatchItem);
        } catch (Exception ex) {
            // Status is still set to executed on failure, so the transaction does not stay in the
            // executing state.
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.BATCH_EXECUTED;
            ActiveObjectErrorRaiser.whenOccurThrowable(ex);
        } finally {
            // Runs even after an exception. popProfile receives null when stat was not a PiBatch
            // or measuring threw before the assignment.
            initializeStatus(activeObject);
            activeObject.popProfile(profileBatchItem);
        }
    }

    private void updateInActiveObjectState(ActiveObject activeObject, PiBatch profileBatchItem) {
        // The count grows on every end, even when no PiBatch was measured. Time then grows by 0:
        // for example, 500 plus an elapsed 120 gives 620, while a null item leaves 500.
        ++activeObject.batch.count;
        activeObject.batch.time = activeObject.batch.time + ((profileBatchItem != null) ? profileBatchItem.elapsedTime : 0L);
    }

    private void naming(Parameter adviceParameterValue, ActiveObject activeObject, PiBatch profileBatchItem) {
        // Gives "(stepName)", or "" when the advice parameters are empty.
        activeObject.batch.naming = nameResolver.getBatchStepName(adviceParameterValue);
        profileBatchItem.message = activeObject.batch.naming;
    }

    private void initializeStatus(ActiveObject activeObject) {
        activeObject.batch.started = false;
        activeObject.batch.profile = null;
    }

    private PiBatch measureProfileOrNull(ActiveObject activeObject, Object stat, Throwable throwable) {
        // Anything other than the PiBatch that start returned yields null, so no timing is
        // recorded.
        if (stat instanceof PiBatch) {
            PiBatch profileBatchItem = (PiBatch) stat;
            profileBatchItem.elapsedTime = ProfileUtil.calcElapsedTimeToLong(activeObject.startTime, profileBatchItem.startTime);
            profileBatchItem.cpuElapsedTime = ProfileUtil.calculateBatchElapsedCpuTime(activeObject.startCpu, profileBatchItem.startCpuTime);
            return profileBatchItem;
        }
        return null;
    }
}
