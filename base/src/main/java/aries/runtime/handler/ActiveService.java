/*
 * Handles remote commands under key 500 that inspect or control a single in-flight transaction,
 * picked by thread id and transaction id from the ActiveObjectMeter singleton. process dispatches
 * on the second-level key to a method that decodes the body as a TMAP with "thread" and "txid"
 * entries and looks up the ActiveObject. That method then either serializes the object's details
 * or profile, or acts on its Thread with stop, interrupt, setPriority, suspend or resume. Control
 * commands answer with ResponsePacket OK or FAIL, while the two read commands return null when no
 * matching transaction is found.
 */
package aries.runtime.handler;

import aries.base.IRequestHandler;
import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.core.RemoteCallTypeDef;
import aries.lang.BOOL;
import aries.lang.BoundParameterSerializer;
import aries.lang.GeneralSerializer;
import aries.lang.INT;
import aries.lang.InlineParameterSerializer;
import aries.lang.LONG;
import aries.lang.LONG_BYTES;
import aries.lang.ObjectSerializer;
import aries.lang.SHORT;
import aries.lang.TINY_BYTES;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.net.packet.ResponsePacket;
import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.ThreadKillErrorRaiser;
import aries.self.ThreadMon;
import aries.util.BytesFromImmutableByteArray;
import aries.util.RUNCTR;

/**
 * Holds no state besides the meter reference, and each request is decoded and answered on its own.
 */
public class ActiveService implements IRequestHandler {

    /**
     * Singleton used by the lookup helpers; getProfiles fetches the singleton again instead of
     * using this field.
     */
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    @Override
    public short getKey() {
        return 500;
    }

    @Override
    public byte[] process(CommandRequest request) throws NotAvailableCommandException {
        // Codes 20 and 51 read data, and 30, 60, 70, 80 and 90 act on the thread. Any other code
        // raises NotAvailableCommandException.
        switch (request.level2Key) {
            case 20:
                return detail(request.body);
            case 30:
                return threadKill(request.body);
            case 51:
                return getProfiles(request.body);
            case 60:
                return interrupt(request.body);
            case 70:
                return priorityChange(request.body);
            case 80:
                return suspend(request.body);
            case 90:
                return resume(request.body);
            default:
                throw new NotAvailableCommandException();
        }
    }

    /**
     * Unlike the other control commands, a missing transaction, or one without a thread, yields
     * FAIL here rather than OK.
     */
    private byte[] threadKill(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        int threadId = tmap.intValue("thread");
        long txid = tmap.longValue("txid");

        ActiveObject activeObject = findActiveObjectAndCheckThread(threadId, txid);
        if (activeObject == null || activeObject.thread == null)
            return ResponsePacket.FAIL;

        // The socket is closed before the stop, and only when enable_thread_kill_with_socket_close
        // is set. A failure to close is logged, and the stop still goes ahead.
        closeActiveSocket(activeObject);

        return stopThread(activeObject);
    }

    /**
     * Package-visible and returns OK or FAIL. Any exception from stopping the thread or from
     * ThreadKillErrorRaiser.raise is logged and turned into FAIL.
     */
    byte[] stopThread(ActiveObject activeObject) {
        try {
            Logger.info("I033", activeObject.thread.getName() + " thread stop");
            activeObject.thread.stop();
            ThreadKillErrorRaiser.raise(activeObject, true, false);
        } catch (Exception e) {
            Logger.info("B003", e.getMessage());
            return ResponsePacket.FAIL;
        } finally {
            // Runs on both outcomes, so every call, successful or not, blocks the calling thread
            // for 500 ms before returning.
            RUNCTR.sleep(500L);
        }
        return ResponsePacket.OK;
    }

    private void closeActiveSocket(ActiveObject activeObject) {
        if (!ConfigCache.getBoolean("enable_thread_kill_with_socket_close")) {
            return;
        }
        if (activeObject.activeSocket == null) {
            return;
        }

        Logger.info("I001", "Jennifer try close active socket of follow transaction : " + activeObject.txid);
        try {
            activeObject.activeSocket.close();
        } catch (Exception ex) {
            Logger.info("B003", ex.getMessage());
        }
    }

    /**
     * Serializes a snapshot of the transaction into a TMAP. Optional entries are added only when
     * their field is non-null or non-zero, so the receiver must treat a missing key as absent
     * data. For example, with sqlHash 0 none of dbSessionId, sqlHash or sqlCurTime is written,
     * while threadSuspended and agentStartTime are always present.
     */
    private byte[] detail(byte[] param) {
        TMAP tmap = (TMAP) TypeUtil.next(param, 0);
        int threadId = tmap.intValue("thread");
        long txid = tmap.longValue("txid");

        // A txid of 0 falls back to matching by thread id alone; see findActiveObject.
        ActiveObject activeObject = findActiveObject(threadId, txid);
        if (activeObject == null)
            return null;

        // With a thread present, the map starts from ThreadMon's detail for that thread and the
        // transaction fields are put into it. Otherwise the map starts empty.
        TMAP map;
        if (activeObject.thread != null)
            map = ThreadMon.getThreadDetail(activeObject.thread.getId());
        else
            map = new TMAP();

        map.put("serviceName", TypeConverter.toSTRING(activeObject.serviceName));
        map.put("elapsed", new LONG(ProfileUtil.reviseTime(ProfileUtil.calculateStartTime(activeObject.startTime))));

        if (activeObject.browserInfo != null)
            map.put("browser", TypeConverter.toSTRING(activeObject.browserInfo));
        if (activeObject.ipaddr != null)
            map.put("ipaddr", new TINY_BYTES(activeObject.ipaddr));
        if (activeObject.httpMethod != null)
            map.put("httpMethod", TypeConverter.toSTRING(activeObject.httpMethod));
        if (activeObject.httpQuery != null)
            map.put("httpQuery", TypeConverter.toSTRING(activeObject.httpQuery));
        if (activeObject.login != null)
            map.put("login", TypeConverter.toSTRING(activeObject.login));

        if (activeObject.jdbc.sqlHash != 0) {
            map.put("dbSessionId", new LONG(activeObject.jdbc.dbSessionId));
            map.put("sqlHash", new INT(activeObject.jdbc.sqlHash));
            // Current SQL time is the same calculateStartTime value used for elapsed, minus the
            // statement's recorded start time.
            map.put("sqlCurTime", new LONG(ProfileUtil.calculateStartTime(activeObject.startTime) - activeObject.jdbc.sqlStartTime));
        }

        // Inline and bound parameter arrays are each serialized with their own serializer into one
        // byte block and sent as LONG_BYTES.
        if (activeObject.jdbc.inlineParameters != null)
            map.put("sqlInlineParameters", new LONG_BYTES(toParamBytes(activeObject.jdbc.inlineParameters, InlineParameterSerializer.INSTANCE)));

        if (activeObject.jdbc.boundParameters != null)
            map.put("sqlBoundParameters", new LONG_BYTES(toParamBytes(activeObject.jdbc.boundParameters, BoundParameterSerializer.INSTANCE)));

        if (activeObject.externalCall != null) {
            // The call type code is turned into its name through RemoteCallTypeDef before sending.
            map.put("externalCallType", TypeConverter.toSTRING(RemoteCallTypeDef.names.getName(activeObject.externalCallType)));
            map.put("externalCallHash", new INT(activeObject.externalCall.namingHash));
            map.put("externalCallCurTime", new LONG(ProfileUtil.calculateStartTime(activeObject.startTime) - activeObject.externalCall.stime));
        }

        if (activeObject.guid != null)
            map.put("guid", TypeConverter.toSTRING(activeObject.guid));

        if (activeObject.txid != 0)
            map.put("txid", new LONG(activeObject.txid));

        if (activeObject.jdbc.sqlCount != 0) {
            map.put("sqlCount", new INT(activeObject.jdbc.sqlCount));
            map.put("sqlTime", new LONG(activeObject.jdbc.sqlTime));
        }
        if (activeObject.externalCallCount != 0) {
            map.put("externalCallCount", new INT(activeObject.externalCallCount));
            map.put("externalCallTime", new LONG(activeObject.externalCallTime));
        }
        if (activeObject.jdbc.fetchCount != 0) {
            map.put("fetchCount", new INT(activeObject.jdbc.fetchCount));
        }

        if (activeObject.errorTypeOrZero != 0) {
            map.put("errorCode", new SHORT(activeObject.errorTypeOrZero));
        }
        if (activeObject.thread != null) {
            map.put("stack", TypeConverter.toSTRING(ThreadStack.getStackTraceToString(activeObject.thread, 0)));
            long cpuTime = activeObject.getCpuTime();
            // Negative results from getCpuTime are left out of the map.
            if (cpuTime >= 0)
                map.put("cpuTime", new LONG((int) cpuTime));
        }
        map.put("threadSuspended", new BOOL(activeObject.threadSuspended));

        map.put("agentStartTime", new LONG(activeObject.startTime));
        if (activeObject.recursiveCallCount != 0) {
            map.put("recursiveCallCount", new INT(activeObject.recursiveCallCount));
        }

        if (activeObject.activeSocket != null) {
            map.put("activeSocket", TypeConverter.toLONG_STRING(activeObject.activeSocket.toString()));
        }

        if (activeObject.jdbc.runningConnectionName != null) {
            map.put("runningConnectionName", TypeConverter.toLONG_STRING(activeObject.jdbc.runningConnectionName));
        }

        if (activeObject.jdbc.runningDataSourceName != null) {
            map.put("runningDataSourceName", TypeConverter.toLONG_STRING(activeObject.jdbc.runningDataSourceName));
        }

        if (activeObject.batch.count != 0) {
            map.put("batchCount", new INT(activeObject.batch.count));
            map.put("batchTime", new LONG(activeObject.batch.time));
        }
        // Only values other than -1 are sent.
        if (activeObject.asyncCallerIdOrN1 != -1L) {
            map.put("asyncCallerIdOrN1", new LONG(activeObject.asyncCallerIdOrN1));
        }

        return map.toBytes();
    }

    /**
     * Sizes the buffer exactly with getArrayByteLength, then writes the array into it from offset
     * 0. Both calls take the same serializer, so the computed length matches the bytes written.
     */
    private <T> byte[] toParamBytes(T[] array, ObjectSerializer<T> serializer) {
        byte[] buf = new byte[GeneralSerializer.getArrayByteLength(array, serializer)];
        GeneralSerializer.writeArray(buf, new INT(0), array, serializer);
        return buf;
    }

    /**
     * Interrupt, priority change, suspend and resume all answer OK when no matching thread exists.
     * They answer FAIL only when the Thread call itself throws.
     */
    private byte[] interrupt(byte[] param) {
        TMAP tmap = (TMAP) TypeUtil.next(param, 0);
        int threadId = tmap.intValue("thread");
        long txid = tmap.longValue("txid");

        ActiveObject activeObject = findActiveObjectAndCheckThread(threadId, txid);
        if (activeObject == null || activeObject.thread == null)
            return ResponsePacket.OK;

        try {
            Logger.info("I034", activeObject.thread.getName() + " thread interrupt");
            activeObject.thread.interrupt();
        } catch (Exception e) {
            Logger.info("B006", e.getMessage());
            return ResponsePacket.FAIL;
        }
        return ResponsePacket.OK;
    }

    /**
     * The new priority comes straight from the request. Thread.setPriority throws
     * IllegalArgumentException for values outside 1 to 10, which is caught below and reported as
     * FAIL.
     */
    private byte[] priorityChange(byte[] param) {
        TMAP tmap = (TMAP) TypeUtil.next(param, 0);
        int threadId = tmap.intValue("thread");
        long txid = tmap.longValue("txid");
        int priority = tmap.intValue("priority");

        ActiveObject activeObject = findActiveObjectAndCheckThread(threadId, txid);
        if (activeObject == null || activeObject.thread == null)
            return ResponsePacket.OK;

        try {
            Logger.info("I035", activeObject.thread.getName() + " thread setPriority (" + priority + ")");
            activeObject.thread.setPriority(priority);
        } catch (Exception e) {
            Logger.info("B007", e.getMessage());
            return ResponsePacket.FAIL;
        }
        return ResponsePacket.OK;
    }

    private byte[] suspend(byte[] param) {
        TMAP tmap = (TMAP) TypeUtil.next(param, 0);
        int threadId = tmap.intValue("thread");
        long txid = tmap.longValue("txid");

        ActiveObject activeObject = findActiveObjectAndCheckThread(threadId, txid);
        if (activeObject == null || activeObject.thread == null)
            return ResponsePacket.OK;

        try {
            Logger.info("I036", activeObject.thread.getName() + " thread suspend");
            activeObject.thread.suspend();
            // The flag is set only after suspend returns, so a failed suspend leaves it unchanged;
            // detail reports it as threadSuspended.
            activeObject.threadSuspended = true;
        } catch (Exception e) {
            Logger.info("B005", e.getMessage());
            return ResponsePacket.FAIL;
        }
        return ResponsePacket.OK;
    }

    private byte[] resume(byte[] param) {
        TMAP tmap = (TMAP) TypeUtil.next(param, 0);
        int threadId = tmap.intValue("thread");
        long txid = tmap.longValue("txid");

        ActiveObject activeObject = findActiveObjectAndCheckThread(threadId, txid);
        if (activeObject == null || activeObject.thread == null)
            return ResponsePacket.OK;

        try {
            Logger.info("I037", activeObject.thread.getName() + " thread resume");
            activeObject.thread.resume();
            // Cleared only after resume succeeds.
            activeObject.threadSuspended = false;
        } catch (Exception e) {
            Logger.info("B004", e.getMessage());
            return ResponsePacket.FAIL;
        }
        return ResponsePacket.OK;
    }

    /**
     * Looks up by thread id and then compares txid here, so a request txid of 0 matches only an
     * object whose txid is also 0. The result of remain() is then marshalled into profile bytes.
     */
    private byte[] getProfiles(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        int threadId = tmap.intValue("thread");
        long txid = tmap.longValue("txid");

        ActiveObject activeObject = ActiveObjectMeter.getInstance().getOrNull(threadId);
        if (activeObject == null)
            return null;

        if (activeObject.txid != txid)
            return null;
        return BytesFromImmutableByteArray.create(RawDataFromAgentObjectOfRuntimeModule.marshallProfileItems(activeObject.remain()));
    }

    /**
     * A txid of 0 accepts whatever object the meter holds for the thread. Any other txid goes
     * through the combined thread-and-txid lookup.
     */
    private ActiveObject findActiveObject(int threadId, long txid) {
        if (txid != 0)
            return findActiveObjectAndCheckThread(threadId, txid);
        else
            return activeObjectMeter.getOrNull(threadId);
    }

    /**
     * Every control command uses this lookup, so it acts only on what findByThreadIdWithTxid
     * returns for the pair.
     */
    private ActiveObject findActiveObjectAndCheckThread(int threadId, long txid) {
        return activeObjectMeter.findByThreadIdWithTxid(threadId, txid);
    }
}
