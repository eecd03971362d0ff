/*
 * Mutable snapshot of one in-flight service, filled field by field by
 * ActiveServiceSummary.setActiveService and handed on as an array to the active-service
 * marshaller. The fields fall into groups: identity and timing of the transaction, JDBC progress,
 * the call currently running (selected by runningMode), and incoming and outgoing remote call
 * info. Defaults are chosen so that an unset field is never null, except ipAddr and the two remote
 * call infos, which toString checks for null.
 */
package aries.runtime.recorder.active;

import aries.lang.profile.BoundParameter;
import aries.lang.profile.InlineParameter;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.runtime.tracer.IncomingRemoteCallInfoStatus;
import aries.util.ImmutableByteArrayFromBytes;
import aries.util.ImmutableListUsingArray;
import aries.util.VarargsToString;

class ActiveServiceMarshallData {
    public int serviceHash;
    public String serviceName;
    public long elapsedTime;
    public long txid;
    public long wmonid;
    public int threadHash;
    public byte[] ipAddr;
    public IncomingRemoteCallInfoStatus incomingRemoteCallInfo = null;

    public long cpuTime;
    
    public int sqlCount;
    public int fetchCount;

    /**
     * Empty-string defaults keep these non-null when the service is not running SQL.
     */
    public String runningDataSourceName = "";
    public String runningConnectionName = "";

    // 0x00: 정보 없음
    // 0x01: SQL
    // 0x02: ExternalCall
    public byte runningMode;
    /**
     * Hash and elapsed time of the SQL or external call selected by runningMode; both stay 0 when
     * runningMode is 0.
     */
    public int runningHash;
    public int runningTime;
    /**
     * Empty arrays rather than null, so toString and any marshalling can wrap them without null
     * checks.
     */
    public InlineParameter[] runningSqlInlineParameters = new InlineParameter[0];
    public BoundParameter[] runningSqlBoundParameters = new BoundParameter[0];
    /**
     * -1 is the default when no value has been copied in.
     */
    public int runningSherpaOracleSequence = -1;
    public String runningSherpaOracleInstanceName = "";

    public OutgoingRemoteCallInfoStatus outgoingRemoteCallInfo = null;

    public int statusCode;
    
    public long dbSessionId;
    public long startTime;

    /**
     * Both default to -1 and are overwritten from the ActiveObject for every record built by
     * setActiveService.
     */
    public long asyncCallerIdOrN1 = -1;
    public int runningProfileNumberOrN1 = -1;
    
    public int batchCount;
    public long batchTime;

    @Override
    public String toString() {
        // The byte array and parameter arrays are wrapped so their contents, not their identity,
        // are printed.
        return VarargsToString.toString(
                serviceHash,
                serviceName,
                elapsedTime,
                txid,
                wmonid,
                threadHash,
                ipAddr != null ? ImmutableByteArrayFromBytes.wrap(ipAddr) : null,
                incomingRemoteCallInfo,
                cpuTime,
                sqlCount,
                fetchCount,
                runningDataSourceName,
                runningConnectionName,
                runningMode,
                runningHash,
                runningTime,
                ImmutableListUsingArray.wrap(runningSqlInlineParameters),
                ImmutableListUsingArray.wrap(runningSqlBoundParameters),
                runningSherpaOracleSequence,
                runningSherpaOracleInstanceName,
                outgoingRemoteCallInfo,
                statusCode,
                dbSessionId,
                startTime,
                batchCount,
                batchTime);
    }
}
