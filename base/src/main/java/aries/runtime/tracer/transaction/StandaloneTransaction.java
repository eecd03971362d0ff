/*
 * Traces a plain, non-HTTP entry point as a transaction on the calling thread, through one shared
 * singleton. start builds the ActiveObject directly from Config sizes, timestamps and a new txid,
 * opens it in ActiveObjectMeter under the current thread, and lets the service adapter see the
 * call's parameters. end must run on that same thread, because it closes the meter entry by the
 * current thread and returns silently when none is found. The finished object goes to the profile
 * sender, the XView sender, the throughput meter and statistics.
 */
package aries.runtime.tracer.transaction;

import aries.base.PlatformObjectCounter;
import aries.base.config.Config;
import aries.base.log.Logger;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
import aries.runtime.AgentElapsedTimeCalculator;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.AgentThroughputMeter;
import aries.runtime.tracer.ProfileSender;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.service.TransactionMarshalData;
import aries.runtime.tracer.service.TransactionNameResolver;
import aries.util.IdGen;

public class StandaloneTransaction implements Transaction {
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
    private final AgentThroughputMeter agentThroughputMeter = AgentThroughputMeter.getInstance();
    private final TransactionNameResolver transactionNameResolver = TransactionNameResolver.getInstance();
    private final TransactionHelper helper = TransactionHelper.getInstance();

    private StandaloneTransaction() {}

    private static class SingletonHelper {
        private static final StandaloneTransaction INSTANCE = new StandaloneTransaction();
    }

    public static StandaloneTransaction getInstance() {
        return StandaloneTransaction.SingletonHelper.INSTANCE;
    }

    @Override
    public ActiveObject start(TransactionContext context) {
        // The service-name adapter derives the name from the descriptor and parameters, and the
        // resolver may then replace it. The unreplaced name is still kept as a profile entry.
        String originalTransactionName = helper.serviceNameAdapterGetServiceName(context.getFullDescriptor(), context.getParameter());
        String transactionName = transactionNameResolver.replaceTransactionName(originalTransactionName);

        AgentText.addMethod(context.getOriginHash(), context.getOriginFullDescriptor());
        ActiveObject activeObject = new ActiveObject(Config.profile_max_size, Config.all_profile_max_size);
        // The status stays INITIALIZING while the fields below are filled in and becomes
        // INITIALIZED only at the end of start.
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;
        activeObject.thread = Thread.currentThread();
        activeObject.threadHash = activeObject.thread.hashCode();
        activeObject.txid = IdGen.nextLong();
        // These CPU and wall-clock start points are what end subtracts to get cpuTime and
        // elapsedTime.
        activeObject.startCpu = ProfileUtil.getCurrentThreadCpuTime();
        activeObject.startTime = System.currentTimeMillis();
        activeObject.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();

        activeObjectMeter.open(activeObject.thread, activeObject);
        helper.pushThreadProfile(context.getOriginHash(), activeObject);
        transactionNameResolver.settingAndSendTransactionName(activeObject, transactionName);
        helper.addProfileOriginalTransactionName(activeObject, originalTransactionName);
        helper.checkIgnoreJdbcTraceUrl(activeObject);
        helper.addProfileForCurrentThread(activeObject);
        helper.enableGuidFromTxid(activeObject);
        helper.traceRmi(activeObject);
        agentThroughputMeter.arrived();

        // The adapter runs after the object is open and named but before PlatformObjectCounter is
        // given the service name, so the counter sees the name as it stands after the adapter.
        helper.serviceAdapterStart(context.getFullDescriptor(), context.getParameter(), activeObject); 
        PlatformObjectCounter.setActiveServiceName(activeObject.serviceName);
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;

        return activeObject;
    }

    @Override
    public void end(TransactionContext context) {
        // The context's stat value is passed on as the return value for the adapter's end hook.
        this.end(context.getStat(), context.getThrowable());
    }

    /**
     * This can be called directly without a context. The return value and throwable go to the
     * service adapter, and the throwable also goes into the XView record.
     */
    public void end(Object returnValue, Throwable throwable) {
        long elapsedTime = 0L;
        int cpuTime = 0;
        Thread currentThread = null;
        ActiveObject activeObject = null;
        long now = 0L;
        try {
            currentThread = Thread.currentThread();

            activeObject = (ActiveObject) activeObjectMeter.close(currentThread);
            if (activeObject == null) {
                return;
            }

            now = System.currentTimeMillis();
            // Both durations pass through revisionTime before any sender uses them.
            elapsedTime = helper.revisionTime(now - activeObject.startTime);
            cpuTime = helper.revisionTime(ProfileUtil.calculateProfileTransactionCpuTime(activeObject.startCpu));

            helper.serviceAdapterEnd(activeObject, returnValue, throwable);
            helper.repeatSqlSummary(activeObject);
            helper.popThreadProfile(activeObject, elapsedTime, cpuTime);
            ProfileSender.enqueueSending(activeObject, elapsedTime);
            TransactionMarshalData xviewPointRecord = helper.sendXViewPoint(activeObject, now, elapsedTime, cpuTime, throwable);
            agentThroughputMeter.serviced(xviewPointRecord.getElapsedTime());

            StatisticProcessor.addApplication(xviewPointRecord);

        } catch (Throwable thr) {
            // On failure the entry is closed again so it does not remain open. The finally block
            // releases the object even when close returned null.
            Logger.info("I001", thr);
            activeObjectMeter.close(currentThread);
        } finally {
            helper.releaseActiveService(activeObject, elapsedTime, cpuTime);
        }
    }
}
