/*
 * Traces each Spring Batch step execution as its own transaction tied to the job's
 * InternalContext. When a StepExecution is built, constructor ensures the current context has a
 * guid and a fresh callee id, then stores it in TransactionMap under the step's identity hash,
 * once per execution object. startStep later opens a new ActiveObject whose txid is that callee
 * and whose guid is the context's guid. It names the step from the context, records thread
 * details, and re-registers the context under the new txid. When the early ignore check matches,
 * an ActiveObject that was never opened is returned, with only ignoreJdbcTrace set.
 */
package aries.runtime.batch;

import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.context.TransactionMap;
import aries.base.log.Logger;
import aries.base.profile.ISpringBatchStep;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.profile.PiMethod;
import aries.runtime.AgentElapsedTimeCalculator;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.AgentThroughputMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.service.IgnoreStrategy;
import aries.util.IdGen;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;

public class SpringBatchStepTrace implements ISpringBatchStep {
    private final ActiveObjectMeter activeObjectMeter;
    private final AgentThroughputMeter agentThroughputMeter;

    private final SpringBatchNameResolver nameResolver;

    public SpringBatchStepTrace() {
        activeObjectMeter = ActiveObjectMeter.getInstance();
        agentThroughputMeter = AgentThroughputMeter.getInstance();
        nameResolver = new SpringBatchNameResolver();
    }

    /**
     * Registers the current context in the transaction map for a new step execution.
     */
    @Override
    public void constructor(int batchStepHash, String batchStepFullName, Object adviceThisValue) {

        // With no registered context there is nothing to link the step to, so nothing is stored.
        InternalContext context = InternalContextRegistry.getContext();
        if (context == null) {
            return;
        }

        if (adviceThisValue instanceof JobExecution) {
            return;
        }

        // Keyed by identity hash, so a second call for the same object returns here and keeps its
        // first callee.
        int stepHashCode = System.identityHashCode(adviceThisValue);
        if (TransactionMap.get(stepHashCode) != null) {
            return;
        }

        if (adviceThisValue instanceof StepExecution) {
            /* Make sure the step has a guid and its own callee id. */
            context.guid = (context.guid == null) ? context.txid + "" : context.guid;
            // This callee becomes the step transaction's txid in startStep.
            context.callee = IdGen.nextLong();
            TransactionMap.put(stepHashCode, (byte) 0, context);
        }
    }

    @Override
    public Object start(int batchStepHash, String batchStepFullName, InternalContext context) {
        return startStep(batchStepHash, batchStepFullName, context);
    }

    @Override
    public int identityHashCode(Object stepExecution) {
        try {
            StepExecution each = (StepExecution) stepExecution;
            return System.identityHashCode(each.getJobExecution());
        } catch (Exception e) {
            Logger.info("B025", e.getMessage());
            return 0;
        }
    }

    void pushThreadProfile(int batchStepHash, ActiveObject activeObject) {
        PiMethod profileMethod = new PiMethod(batchStepHash, 0, 0, true);
        activeObject.pushProfile(profileMethod);
        activeObject.threadProfileItem = profileMethod;
    }

    /**
     * Example line: "[SpringBatch Thread] name=step1, status=COMPLETED, existStatus=COMPLETED -
     * [123]". Any other item is shown through toString, and a null item adds nothing.
     */
    public void addProfile(Object item, long callee) {
        if (item == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[SpringBatch Thread] ");
        if (item instanceof StepExecution) {
            StepExecution each = (StepExecution) item;
            sb.append("name=").append(each.getStepName());
            sb.append(", status=").append(each.getStatus());
            sb.append(", existStatus=").append(each.getExitStatus().getExitCode());
        } else {
            sb.append(item.toString());
        }
        sb.append(" - [");
        sb.append(callee);
        sb.append("]");
        ProfileUtil.addProfile(sb.toString());
    }

    /**
     * context must be non-null, and its execution must be a StepExecution, since it is cast below
     * without a check.
     */
    private Object startStep(int batchStepHash, String batchStepFullName, InternalContext context) {
        String transactionName = nameResolver.getTransactionName(context);
        ActiveObject activeObject = new ActiveObject(ConfigCache.getInt("profile_max_size"));
        // With ignore_url_lazy_check false, names are checked here. An ignored step gets an
        // ActiveObject that is never opened, so it has no thread, start time or profile.
        if (ConfigCache.getBoolean("ignore_url_lazy_check") == false) {
            if (IgnoreStrategy.ignore(transactionName, IgnoreStrategy.GetBy.NAME)) {
                activeObject.ignoreJdbcTrace = true;
                return activeObject;
            }
        }
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;
        // A batch step has no HTTP request, so the client address and query stay empty.
        activeObject.ipaddr = null;
        activeObject.httpQuery = null;
        activeObject.thread = Thread.currentThread();
        activeObject.threadHash = activeObject.thread.hashCode();
        activeObject.startCpu = ProfileUtil.getCurrentThreadCpuTime();
        activeObject.startTime = System.currentTimeMillis();
        activeObject.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();
        activeObjectMeter.open(activeObject.thread, activeObject);

        pushThreadProfile(batchStepHash, activeObject);

        // This sets serviceHash, which checkIgnoreJdbcTraceUrl reads just below, so the two calls
        // must keep this order.
        nameResolver.settingAndSendTransactionName(activeObject, transactionName);

        ProfileUtil.addProfile("[Current Thread] " + activeObject.thread.getName());
        // The id assigned in constructor becomes this step's txid, which gives each step its own
        // transaction id under the shared guid.
        activeObject.txid = context.callee;
        activeObject.guid = context.guid;
        checkIgnoreJdbcTraceUrl(activeObject);
        addProfileForCurrentThread(activeObject);

        StepExecution execution = (StepExecution) context.execution;
        // The previous txid is kept so the registry can move the context to the step's txid.
        long before = context.txid;
        context.txid = activeObject.txid;
        // Records the parent JobExecution's identity, the same value identityHashCode returns for
        // this step.
        context.executionHah = System.identityHashCode(execution.getJobExecution());
        context.thread = activeObject.thread;
        InternalContextRegistry.swap(context, before);

        agentThroughputMeter.arrived();

        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;
        return activeObject;
    }

    /**
     * Adds a line such as "worker-1[1f]" for a thread with id 31. It is skipped for steps ignored
     * for JDBC tracing or without a thread.
     */
    public void addProfileForCurrentThread(ActiveObject activeObject) {
        if (activeObject.ignoreJdbcTrace) {
            return;
        }

        if (activeObject.thread == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(activeObject.thread.getName());
        try {
            // A failure while formatting the id is ignored, leaving just the thread name.
            sb.append("[").append(Integer.toHexString((int) activeObject.thread.getId())).append("]");
        } catch (Exception ignored) {
        }
        ProfileUtil.addProfile(activeObject, sb.toString());
    }

    public void checkIgnoreJdbcTraceUrl(ActiveObject activeObject) {
        // The check uses the hash set by settingAndSendTransactionName, so it must run after
        // naming.
        if (StrictAssociateConfigValue.ignoreSqlTraceServiceHash(activeObject.serviceHash)) {
            activeObject.ignoreJdbcTrace = true;
        }
    }
}
