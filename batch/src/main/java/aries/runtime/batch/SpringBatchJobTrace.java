/*
 * Starts tracing a Spring Batch job on the current thread, either reusing the thread's
 * ActiveObject or creating, stamping and opening a new one. The plain start registers the job's
 * method text and pushes a thread profile item only for a newly created ActiveObject. The context
 * start always pushes one, then copies the transaction's txid, guid, service name and thread into
 * the given InternalContext. It re-registers that context under the new txid and counts an arrival
 * in the throughput meter. Both name the transaction from the job parameters and job, add the job
 * parameters to the profile when present, and return the ActiveObject with status INITIALIZED.
 */
package aries.runtime.batch;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.log.Logger;
import aries.base.profile.ISpringBatchJob;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.profile.PiMethod;
import aries.runtime.AgentElapsedTimeCalculator;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.AgentThroughputMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.util.IdGen;

import org.springframework.batch.core.StepExecution;

public class SpringBatchJobTrace implements ISpringBatchJob {
    private final ActiveObjectMeter activeObjectMeter;
    private final AgentThroughputMeter agentThroughputMeter;

    private final SpringBatchNameResolver nameResolver;

    public SpringBatchJobTrace() {
        activeObjectMeter = ActiveObjectMeter.getInstance();
        agentThroughputMeter = AgentThroughputMeter.getInstance();
        nameResolver = new SpringBatchNameResolver();
    }

    @Override
    public Object start(int batchJobHash, String batchJobFullName, Parameter adviceParameterValue) {
        return startJob(batchJobHash, batchJobFullName, adviceParameterValue);
    }

    @Override
    public Object start(int batchJobHash, String batchJobFullName, Parameter adviceParameterValue, InternalContext context) {
        return startJobWithContext(batchJobHash, batchJobFullName, adviceParameterValue, context);
    }

    /**
     * Returns the identity hash of the step execution's parent JobExecution. A non-StepExecution
     * argument throws on the cast and a null one throws on the call; both are logged as B025 and
     * give 0.
     */
    @Deprecated
    public int identityHashCode(Object stepExecution) {
        try {
            StepExecution each = (StepExecution) stepExecution;
            return System.identityHashCode(each.getJobExecution());
        } catch (Exception e) {
            Logger.info("B025", e.getMessage());
            return 0;
        }
    }

    /**
     * The PiMethod is both pushed and kept as threadProfileItem, so the job's root profile entry
     * can be reached later without searching the stack.
     */
    void pushThreadProfile(int batchStepHash, ActiveObject activeObject) {
        PiMethod profileMethod = new PiMethod(batchStepHash, 0, 0, true);
        activeObject.pushProfile(profileMethod);
        activeObject.threadProfileItem = profileMethod;
    }

    /**
     * context is dereferenced without a check, so callers must pass a non-null one;
     * adviceParameterValue must be non-null too.
     */
    private Object startJobWithContext(int batchJobHash, String batchJobFullName, Parameter adviceParameterValue, InternalContext context) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            // A fresh transaction gets its own id, thread, start time, start CPU and elapsed-time
            // mark, and is registered with the meter before any profile is pushed.
            activeObject = new ActiveObject(ConfigCache.getInt("profile_max_size"));
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;
            activeObject.thread = Thread.currentThread();
            activeObject.threadHash = activeObject.thread.hashCode();
            activeObject.txid = IdGen.nextLong();
            activeObject.startCpu = ProfileUtil.getCurrentThreadCpuTime();
            activeObject.startTime = System.currentTimeMillis();
            activeObject.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();
            activeObjectMeter.open(activeObject.thread, activeObject);
        }

        // Unlike startJob, this pushes a thread profile item even when an existing ActiveObject is
        // reused.
        pushThreadProfile(batchJobHash, activeObject);

        nameResolver.settingAndSendTransactionName(activeObject, adviceParameterValue);

        ProfileUtil.addProfile("[Current Thread] " + activeObject.thread.getName());
        // Index 1 holds the job parameters and index 0 the job, matching what the name resolver
        // reads.
        if (adviceParameterValue.size() > 1) {
            ProfileUtil.addProfile("[Job Parameters] " + adviceParameterValue.get(1));
        }
        // guid becomes the decimal text of txid, for example txid 42 gives "42". This overwrites
        // any guid already on a reused ActiveObject.
        activeObject.guid = activeObject.txid + "";

        // The old txid is kept so the registry can re-key the context from it to the new one.
        long beforeTxid = context.txid;
        context.txid = activeObject.txid;
        context.guid = activeObject.guid;
        context.serviceName = activeObject.serviceName;
        context.thread = activeObject.thread;
        InternalContextRegistry.swap(context, beforeTxid);

        // Counted on every call of this overload, including when an existing ActiveObject was
        // reused.
        agentThroughputMeter.arrived();

        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;
        return activeObject;
    }

    private Object startJob(int batchJobHash, String batchJobFullName, Parameter adviceParameterValue) {
        // Only this overload registers the job's hash and full name as method text.
        AgentText.addMethod(batchJobHash, batchJobFullName);
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            activeObject = new ActiveObject(ConfigCache.getInt("profile_max_size"));
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;
            activeObject.thread = Thread.currentThread();
            activeObject.threadHash = activeObject.thread.hashCode();
            activeObject.txid = IdGen.nextLong();
            activeObject.startCpu = ProfileUtil.getCurrentThreadCpuTime();
            activeObject.startTime = System.currentTimeMillis();
            activeObject.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();
            activeObjectMeter.open(activeObject.thread, activeObject);

            // A reused ActiveObject keeps its current profile stack, with no extra root item.
            pushThreadProfile(batchJobHash, activeObject);
        }
        
        nameResolver.settingAndSendTransactionName(activeObject, adviceParameterValue);

        // This path adds no "[Current Thread]" line, leaves any InternalContext untouched and
        // counts no arrival.
        if (adviceParameterValue.size() > 1) {
            ProfileUtil.addProfile("[Job Parameters] " + adviceParameterValue.get(1));
        }

        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;
        return activeObject;
    }
}
