/*
 * Background loop that, about once a second, reports every active service to the collector and
 * ends services that have run past a configured limit. run() repeats process() until the thread is
 * interrupted; process() calls send() only when StrictAssociateBaseConfigValue.enable() is true.
 * send() walks ActiveObjectMeter, turns each ActiveObject into an ActiveServiceMarshallData
 * through setActiveService, enqueues the marshalled array at LOSABLE_HIGH priority, and then
 * decides whether to request a service dump. Dumps are requested either when one service's elapsed
 * time passes dump_active_service_elapsed_time or when the active count stays above
 * dump_active_service for dump_active_service_over_count consecutive cycles.
 * dumpActiveServiceOverCount is the only state carried between cycles.
 */
package aries.runtime.recorder.active;

import aries.base.AgentSendPriority;
import aries.base.ErrorRaiser;
import aries.base.RawDataSender;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.log.Logger;
import aries.base.profile.ProfileTopology;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.BoundParameter;
import aries.lang.profile.InlineParameter;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiTopology;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.IncomingRemoteCallInfoStatus;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.MonoEvent;
import aries.runtime.tracer.transaction.TransactionResolver;
import aries.runtime.worker.ServiceDumpWorker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ActiveServiceSummary implements Runnable {
    public static final ActiveServiceSummary INSTANCE = new ActiveServiceSummary();

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
    private final TransactionResolver transactionResolver = TransactionResolver.getInstance();

    /**
     * Number of consecutive cycles whose active service count exceeded dump_active_service; reset
     * to zero by a dump or by any cycle at or below the limit.
     */
    private int dumpActiveServiceOverCount = 0;

    private ActiveServiceSummary() {
    }

    @Override
    public void run() {
        Logger.info("I010", Thread.currentThread().getName() + " start");

        while (!Thread.currentThread().isInterrupted()) {
            process();
        }

        Logger.info("I010", Thread.currentThread().getName() + " stop");
    }

    private void process() {
        try {
            if (StrictAssociateBaseConfigValue.enable()) {
                send();
            }
            // The one-second sleep sets the reporting period; the time spent sending adds to it.
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedException) {
            Logger.trace("I010", Thread.currentThread().getName() + " " + interruptedException.getMessage());
            // Restoring the interrupt flag is what makes the while condition in run() end the
            // loop; without it the loop would carry on after an interrupt.
            Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
            // Other failures are reported and the loop continues with the next cycle.
            ErrorRaiser.raise(Thread.currentThread(), throwable, true);
        }
    }

    private void send() {
        // One timestamp is taken per cycle so every service in the batch is measured against the
        // same moment.
        long now = System.currentTimeMillis();
        try {
            sendActiveServiceRecord(getActiveServiceList(now));
        } catch (Exception exception) {
            Logger.info("I001", exception);
        }
    }

    private ActiveServiceMarshallData[] getActiveServiceList(long now) {
        List<ActiveServiceMarshallData> activeServiceMarshallDataList = new ArrayList<>();
        ActiveObject activeObject;

        // An exception partway through the enumeration ends it, and the services collected up to
        // that point are still sent.
        try {
            Enumeration<?> enumeration = activeObjectMeter.elements();
            while (enumeration.hasMoreElements()) {
                activeObject = (ActiveObject) enumeration.nextElement();
                if (activeObject == null) {
                    continue;
                }

                long elapsedTime = reviseElapsedTime(now, activeObject.startTime);

                // The timeout is reread for every service, so a configuration change applies
                // within the current cycle.
                long longRunningActiveServiceAutoCloseTimeout = ConfigCache.getLong("long_running_active_service_auto_close_timeout");
                // A timeout of 0 or less disables auto-close; with a timeout of 600000, a service
                // at elapsedTime 600000 or more is ended and left out of this cycle's report.
                if (longRunningActiveServiceAutoCloseTimeout > 0 && longRunningActiveServiceAutoCloseTimeout <= elapsedTime) {
                    InternalContext internalContext = new InternalContext();
                    internalContext.thread = activeObject.thread;

                    // Only the thread is set on the context, so the resolver identifies the
                    // transaction by the ActiveObject's thread; it is closed as a success by
                    // REACTIVE_AUTO_CLOSE.
                    transactionResolver.end(new TransactionContext(null, null, internalContext, TransactionResolver.By.REACTIVE_AUTO_CLOSE, MonoEvent.On.SUCCESS));
                    Logger.info("I001", "long running active service auto close.(" + activeObject.txid + ")");
                } else {
                    activeServiceMarshallDataList.add(setActiveService(activeObject, elapsedTime));
                }
            }
        } catch (Exception exception) {
            Logger.info("I001", exception);
        }

        return activeServiceMarshallDataList.toArray(new ActiveServiceMarshallData[0]);
    }

    private void sendActiveServiceRecord(ActiveServiceMarshallData[] activeServiceMarshallDatas) {
        // The array is sent even when it is empty, so the collector also hears about cycles with
        // no active services.
        RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_HIGH,
                5,
                RawDataFromAgentObjectOfRuntimeModule.marshallActiveServiceList(activeServiceMarshallDatas));

        dumpActiveService(activeServiceMarshallDatas.length);
    }

    /**
     * For example, with dump_active_service 50 and dump_active_service_over_count 3, counts of 60,
     * 70 and 80 dump on the third cycle, while 60, 40, 60 never dumps because 40 resets the
     * counter.
     */
    private void dumpActiveService(int size) {
        if (size > ConfigCache.getInt("dump_active_service")) {
            dumpActiveServiceOverCount++;
            if (dumpActiveServiceOverCount >= ConfigCache.getInt("dump_active_service_over_count")) {
                dumpActiveServiceOverCount = 0;

                ServiceDumpWorker.INSTANCE.dump();
            }
        } else {
            dumpActiveServiceOverCount = 0; // initial
        }
    }

    private ActiveServiceMarshallData setActiveService(ActiveObject activeObject, long elapsedTime) {
        long dumpActiveServiceElapsedTime = ConfigCache.getLong("dump_active_service_elapsed_time");
        // This check runs once per service per cycle, so several long-running services can each
        // request a dump in the same cycle.
        if (dumpActiveServiceElapsedTime > 0 && dumpActiveServiceElapsedTime <= elapsedTime) {
            ServiceDumpWorker.INSTANCE.dump();
        }

        ActiveServiceMarshallData activeService = new ActiveServiceMarshallData();
        activeService.serviceHash = activeObject.serviceHash;
        activeService.serviceName = activeObject.serviceName;
        activeService.startTime = activeObject.startTime;
        activeService.elapsedTime = elapsedTime;
        activeService.txid = activeObject.txid;
        activeService.wmonid = activeObject.wmonid;
        activeService.threadHash = activeObject.threadHash;
        activeService.ipAddr = activeObject.ipaddr;
        activeService.cpuTime = activeObject.getCpuTime();

        activeService.sqlCount = activeObject.jdbc.sqlCount;
        activeService.fetchCount = activeObject.jdbc.fetchCount;
        activeService.statusCode = activeObject.activeServiceStatusCode;

        activeService.runningDataSourceName = activeObject.jdbc.runningDataSourceName;
        activeService.runningConnectionName = activeObject.jdbc.runningConnectionName;
        activeService.runningSherpaOracleSequence = activeObject.jdbc.runningSherpaOracleSequence;
        activeService.runningSherpaOracleInstanceName = activeObject.jdbc.runningSherpaOracleInstanceName;

        // A running SQL statement takes precedence over an external call; the external call branch
        // is used only when sqlHash is 0.
        if (activeObject.jdbc.sqlHash != 0) {
            activeService.runningMode = 1;
            activeService.runningHash = activeObject.jdbc.sqlHash;
            // The value is elapsedTime minus sqlStartTime unless elapsedTime is 0; for example,
            // elapsedTime 5000 and sqlStartTime 1200 give 3800. The cast to int keeps only the low
            // 32 bits.
            activeService.runningTime = (int) (elapsedTime == 0 ? elapsedTime : elapsedTime - activeObject.jdbc.sqlStartTime);
            activeService.runningSqlInlineParameters = activeObject.jdbc.inlineParameters != null ? activeObject.jdbc.inlineParameters : new InlineParameter[0];
            activeService.runningSqlBoundParameters = activeObject.jdbc.boundParameters != null ? activeObject.jdbc.boundParameters : new BoundParameter[0];
            activeService.dbSessionId = activeObject.jdbc.dbSessionId;
        } else if (activeObject.externalCall != null) {
            // setRunningMode
            setRunningModeForExternalCall(activeService, activeObject.externalCall, elapsedTime);
        }

        if (activeObject.incomingType == IncomingOutgoing.INCOMING) {
            // Incoming call info is attached only when both the sid and the agent id are positive.
            if (activeObject.incomingSid > 0 && activeObject.incomingAgentId > 0) {
                activeService.incomingRemoteCallInfo = new IncomingRemoteCallInfoStatus(activeObject.incomingKey, activeObject.incomingSid, activeObject.incomingAgentId);
            }
        }

        if (activeObject.sqlOutgoingType == IncomingOutgoing.NONE) {
            activeService.outgoingRemoteCallInfo = null;
        }

        // setOutgoingRemoteCallInfo
        if (activeObject.outgoingType == IncomingOutgoing.OUTGOING && isRunningHttpRemoteCall(activeObject)) {
            activeService.outgoingRemoteCallInfo = activeObject.outgoingRemoteCallInfoStatusOrNull;
        }

        // Runs regardless of the earlier HTTP step and, in topology mode, can replace what it set
        // when the service has an outgoing SQL connection.
        setOutgoingRemoteCallInfo(activeObject, activeService);

        if (activeObject.outgoingType == IncomingOutgoing.NONE) {
            // The custom external call path inside this call only acts when runningMode is already
            // 2, so the running mode must be set before this point.
            setOutgoingRemoteCallInfo(activeService, activeObject);
        }

        activeService.batchCount = activeObject.batch.count;
        activeService.batchTime = activeObject.batch.time;

        activeService.asyncCallerIdOrN1 = activeObject.asyncCallerIdOrN1;
        activeService.runningProfileNumberOrN1 = activeObject.runningProfileNumberOrN1;

        return activeService;
    }

    private void setOutgoingRemoteCallInfo(ActiveObject activeObject, ActiveServiceMarshallData activeService) {
        // Without topology mode no outgoing SQL info is derived from ProfileTopology.
        if (!Config.topology_mode) {
            return;
        }

        if (activeObject.sqlOutgoingType == IncomingOutgoing.SQLOUTGOING) {
            PiTopology profileTopology = ProfileTopology.get(activeObject.thread, IncomingOutgoing.SQLOUTGOING);
            if (profileTopology != null && profileTopology.incomingOutgoing == IncomingOutgoing.SQLOUTGOING
                    && profileTopology.remoteAddress != null) {
                // When the topology entry carries a remote address, that address and port are
                // reported under the entry's kind.
                activeService.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(profileTopology.kind, new IpPort(profileTopology.remoteAddress, profileTopology.remotePort));
            } else if (profileTopology != null && profileTopology.kind > 20 && profileTopology.kind < 31) {
                // DB connection kinds without a captured remote address
                activeService.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(profileTopology.kind, new IpPort("0.0.0.0", 0));
            }
        }
    }

    private void setRunningModeForExternalCall(ActiveServiceMarshallData activeService, PiExternalCall externalCall, long elapsedTime) {
        if (activeService == null) {
            return;
        }

        try {
            activeService.runningMode = 2;
            activeService.runningHash = externalCall.namingHash;
            // For example, elapsedTime 8000 and stime 3000 give a runningTime of 5000; elapsedTime
            // 0 gives 0.
            activeService.runningTime = (int) (elapsedTime == 0 ? elapsedTime : elapsedTime - externalCall.stime);
        } catch (NullPointerException nullPointException) {
            // If reading the external call throws NullPointerException, all three fields are reset
            // together so the record reads as having no running call rather than a partly filled
            // one.
            activeService.runningMode = 0;
            activeService.runningHash = 0;
            activeService.runningTime = 0;
        }
    }

    private boolean isRunningHttpRemoteCall(ActiveObject activeObject) {
        return (activeObject.externalCallType == RemoteCallTypeDef.HTTP || activeObject.externalCallType == RemoteCallTypeDef.HTTPS);
    }

    private void setOutgoingRemoteCallInfo(ActiveServiceMarshallData activeService, ActiveObject activeObject) {
        if (!Config.topology_mode) {
            return;
        }

        PiTopology profileTopology = ProfileTopology.get(activeObject.thread, IncomingOutgoing.OUTGOING);
        if (profileTopology == null) {
            return;
        }

        // A topology entry with a local address and the OUTGOING direction is resolved by call
        // type; any other entry falls back to the custom external call.
        if (profileTopology.localAddress != null && profileTopology.incomingOutgoing == IncomingOutgoing.OUTGOING) {
            setOutgoingRemoteCallInfo(activeService, activeObject, profileTopology);
        } else {
            createCustomExternalCall(activeService, activeObject.externalCall);
        }
    }

    private void setOutgoingRemoteCallInfo(ActiveServiceMarshallData activeService, ActiveObject activeObject, PiTopology profileTopology) {
        // For EJB calls the remote address and port come from the topology entry; every other call
        // type falls back to the custom external call.
        if (activeObject.externalCallType == RemoteCallTypeDef.EJB) {
            activeService.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(RemoteCallTypeDef.EJB,
                    new IpPort(profileTopology.remoteAddress, profileTopology.remotePort));
        } else {
            createCustomExternalCall(activeService, activeObject.externalCall);
        }
    }

    private void createCustomExternalCall(ActiveServiceMarshallData activeService, PiExternalCall externalCall) {
        // Requires runningMode 2, which only setRunningModeForExternalCall sets; for SQL or idle
        // services no custom call info is produced.
        if (activeService.runningMode == 2 && externalCall != null) {
            activeService.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createCustomExternalCall(externalCall.methodDescriptionHash);
        }
    }

    private long reviseElapsedTime(long now, long startTime) {
        // Clamped at zero so a start time later than now, such as start 1500 and now 1000, yields
        // 0 instead of a negative duration.
        long elapsedTime = now - startTime;
        return Math.max(elapsedTime, 0);
    }

}
