/*
 * Builds and queues the JDBC connection record for one performance cycle, but only when no data
 * source JMX server is configured and the data has an oid other than -1. Totals come from the
 * connection object trace, MongoDB connection sums are added to them, and the per-name breakdown
 * from ConnectionCounter is sent as raw data just before the record itself is enqueued.
 */
package aries.runtime.recorder.db;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.RecordSender;
import aries.base.config.ConfigCache;
import aries.base.sql.ActiveConnectionTrace;
import aries.base.sql.ConnectionObjectTrace;
import aries.lang.record.JDBCConnectionRecord;
import aries.runtime.IPerformanceRecorder;
import aries.runtime.PerformanceData;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.util.ImmutableByteArray;
import aries.util.StringUtils;

@SuppressWarnings("PMD.GuardLogStatement")
public class DBConnectionRecorder implements IPerformanceRecorder {

    @Override
    public void process(PerformanceData instance) {
        if (StringUtils.isNone(StrictAssociateConfigValue.getDatasourceJmxServer())
                && instance.getData().getOid() != -1) {
            JDBCConnectionRecord connectionRecord = newJdbcConnectionRecord(instance.getData().getOid());
            //add mongodb connection count to  JDBCConnectionRecord
            enableMongoDBTrace(connectionRecord);
            send();
            RecordSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, connectionRecord);
        }
    }

    private JDBCConnectionRecord newJdbcConnectionRecord(int oid) {
        // With active connection tracing on, the active figure is the size of
        // ActiveConnectionTrace instead of the object trace's own active count.
        if (ConfigCache.getBoolean("enable_active_connection_trace")) {
            return new JDBCConnectionRecord(oid,
                    ConnectionObjectTrace.getTotalCount(),
                    ActiveConnectionTrace.size());
        } else {
            return new JDBCConnectionRecord(oid,
                    ConnectionObjectTrace.getTotalCount(),
                    ConnectionObjectTrace.getActiveCount());
        }
    }

    private void send() {
        ImmutableByteArray immutableByteArray = RawDataFromAgentObjectOfRuntimeModule
                .marshallDBConnectionCounts(ConnectionCounter.getConnectionList());
        RawDataSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, 13,
                immutableByteArray);
    }

    private void enableMongoDBTrace(JDBCConnectionRecord connectionRecord) {
        if (!ConfigCache.getBoolean("enable_mongodb_trace")) {
            return;
        }
        // A null TLIST means only the returned sums are used, and the array is null when MongoDB
        // connection tracing is off. For example, 10 total and 2 active JDBC connections plus 4
        // and 1 from MongoDB give 14 and 3.
        int[] connectionCount = ConnectionCounter.getNullableCountAndAttachToDataSourceRecord(null);
        if (connectionCount != null && connectionCount.length == 2) {
            connectionRecord.setTotalCount(connectionRecord.getTotalCount() + connectionCount[0]);
            connectionRecord.setActiveCount(connectionRecord.getActiveCount() + connectionCount[1]);
        }
    }
}
