/*
 * Runs as a background task that reports connection pool statistics read through a JMX data source
 * monitor. run waits the configured initial time, calls prepare to create and initialise the
 * monitor for the configured server type, then loops until interrupted with a one-second pause per
 * pass. Each pass either polls every data source, appends MongoDB rows and enqueues a
 * JMXJDBCConnectionRecord, or calls retry, which reconnects with a growing delay. The fields
 * initialized, retryCount, validationCount and isLogging carry state between passes, and repeated
 * empty polls make it drop the monitor.
 */
package aries.runtime.recorder.db;

import aries.base.AgentSendPriority;
import aries.base.ErrorRaiser;
import aries.base.RecordSender;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.lang.TLIST;
import aries.lang.record.JMXJDBCConnectionRecord;
import aries.lang.util.TypeConverter;
import aries.runtime.StrictAssociateConfigValue;
import aries.util.StringUtils;

import java.net.UnknownHostException;
import java.util.List;

@SuppressWarnings("PMD.GuardLogStatement")
public class DataSourceRecorder implements Runnable {

    public static final DataSourceRecorder INSTANCE = new DataSourceRecorder();

    /**
     * Starts as the NULL monitor and is set back to it after an uncaught failure or too many empty
     * polls.
     */
    private DataSourceMonitor dsMonitor = DataSourceMonitor.NULL;

    private boolean initialized = false;

    /**
     * Per-data-source values are debug-logged only on the first poll that finds data after
     * prepare; setDataSource clears the flag.
     */
    private boolean isLogging = true;

    /**
     * Upper bound on the reconnect attempts made by retry.
     */
    private static final int RETRY_MAX_COUNT = 15;

    /**
     * Number of consecutive polls with no rows after which the monitor is dropped.
     */
    private static final int VALIDATION_MAX_COUNT = 8;

    private int retryCount = 0;

    private int validationCount = 0;

    private DataSourceRecorder() {
    }

    @Override
    public void run() {
        Logger.info("I010", Thread.currentThread().getName() + " start");
        try {
            Logger.info("I012", "DataSourceRecorder wait initial time for jmx server = ["
                    + ConfigCache.getLong("wait_initial_time_for_jmx_server") + "]");
            waitInitialTimeForJmxServer();
            prepare();
        } catch (Exception exception) {
            Logger.info("I012", exception.getMessage());
            Logger.debug("I012", exception);
        }

        // The loop ends once the interrupt flag is set; sleep restores that flag when interrupted,
        // so an interrupt during a pause stops the thread.
        while (!Thread.currentThread().isInterrupted()) {
            process();
        }
        Logger.info("I010", Thread.currentThread().getName() + " stop");
    }

    private void process() {
        try {
            if (StrictAssociateBaseConfigValue.enable() && initialized) {
                process(ConfigCache.getInt("agent_id"));
            } else {
                retry();
            }
        } catch (Throwable throwable) {
            ErrorRaiser.raise(Thread.currentThread(), throwable, true);
            dsMonitor = DataSourceMonitor.NULL;
        } finally {
            // The one-second pause runs after every pass, including failed ones.
            sleep(1000);
        }
    }

    @SuppressWarnings("PMD.ExceptionAsFlowControl")
    public boolean prepare() {
        // The monitor is created before the empty check, so with no server configured
        // createDataSource yields the NULL monitor.
        dsMonitor = createDataSource(StrictAssociateConfigValue.getDatasourceJmxServer());

        if (StrictAssociateConfigValue.getDatasourceJmxServer() == null
                || StrictAssociateConfigValue.getDatasourceJmxServer().length() == 0) {
            return false;
        }

        Logger.info("I012", "DataSourceRecorder.prepare jmx server "
                + StrictAssociateConfigValue.getDatasourceJmxServer()
                + " (Thread ContextClassLoader = " + Thread.currentThread().getContextClassLoader() + ")");
        try {
            initialized = dsMonitor.init();
            // Detail logging is re-armed whenever init returns without throwing.
            isLogging = true;
        } catch (UnknownHostException | SecurityException unknownHostException) {
            Logger.info("I012", unknownHostException.getMessage());
        } catch (Exception exception) {
            Logger.info("I012", exception.getMessage());
        }
        Logger.info("I012", "DataSourceRecorder.prepare initialized " + initialized);
        return initialized;
    }

    private void waitInitialTimeForJmxServer() {
        sleep(ConfigCache.getLong("wait_initial_time_for_jmx_server"));
    }

    private void sleep(long value) {
        try {
            Thread.sleep(value);
        } catch (InterruptedException interruptedException) {
            Logger.trace("I010", Thread.currentThread().getName() + " " + interruptedException.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    private void process(int oid) {
        // Polls only while the monitor reports itself prepared and the empty-round count has not
        // passed VALIDATION_MAX_COUNT; a poll also resets the retry counter.
        if (initialized && dsMonitor.isPrepared() && VALIDATION_MAX_COUNT >= validationCount) {
            retryCount = 0;
            TLIST list = new TLIST();
            setDataSource(list, dsMonitor.getDataSourceList());
            //add mongodb connection count to JMXJDBCConnectionRecord
            ConnectionCounter.getNullableCountAndAttachToDataSourceRecord(list);
            // data remain validation
            if (list.size() > 0) {
                validationCount = 0;
                RecordSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH,
                        new JMXJDBCConnectionRecord(oid, list.toBytes()));
            } else {
                // An empty poll counts toward the limit and waits the configured initial time
                // before the next pass; the eighth empty poll in a row reaches the limit checked
                // below.
                ++validationCount;
                waitInitialTimeForJmxServer();
            }
        }
        // Once the limit is reached the monitor is replaced by NULL and the counter reset.
        if (dsMonitor.isPrepared() && VALIDATION_MAX_COUNT <= validationCount) {
            dsMonitor = DataSourceMonitor.NULL;
            validationCount = 0;
            Logger.info("I012", "JMX Connection pool list not found.");
        }
    }

    private void retry() {
        // Retries only with a JMX host configured, a monitor other than NULL, no successful init
        // and fewer than RETRY_MAX_COUNT attempts.
        if (StrictAssociateConfigValue.getJmxHost() != null
                && dsMonitor != DataSourceMonitor.NULL
                && !initialized
                && RETRY_MAX_COUNT > retryCount) {
            ++retryCount;
            Logger.info("I012", "Retry " + retryCount + " times for JMX API Server connect.");
            try {
                dsMonitor = createDataSource(StrictAssociateConfigValue.getDatasourceJmxServer());
                initialized = dsMonitor.init();
                if (!initialized) {
                    // The wait grows with each failed attempt: 8 seconds after the first, 16 after
                    // the second, up to 120 seconds after the fifteenth.
                    Thread.sleep(8000L * retryCount);
                }
            } catch (InterruptedException interruptedException) {
                // The interrupt flag is restored so the run loop exits.
                Logger.trace("I010", Thread.currentThread().getName() + " " + interruptedException.getMessage());
                Thread.currentThread().interrupt();
            } catch (UnknownHostException unknownHostException) {
                Logger.info("I012", "Retry " + retryCount + " times for JMX API Server connect : "
                        + unknownHostException.getMessage());
            } catch (SecurityException securityException) {
                Logger.info("I012", securityException.getMessage());
            } catch (Exception exception) {
                Logger.info("I012", exception.getMessage());
            }
        }
    }

    private void setDataSource(TLIST list, List<JMXDataSource> dataSourceList) {
        // Returning early also leaves isLogging set, so details are still logged on the first poll
        // that finds data.
        if (dataSourceList == null || dataSourceList.isEmpty()) {
            return;
        }

        for (JMXDataSource dataSource : dataSourceList) {
            int max = dsMonitor.getMaxCount(dataSource.getKey());
            int idle = dsMonitor.getIdleCount(dataSource.getKey());
            int active = dsMonitor.getActiveCount(dataSource.getKey());
            int available = dsMonitor.getAvailable(dataSource.getKey());
            int allocated = dsMonitor.getAllocated(dataSource.getKey());

            // Column order is JNDI name, context name, max, active, idle, available, allocated,
            // which ConnectionCounter follows for MongoDB rows.
            list.add(TypeConverter.toSTRINGS(new String[] {dataSource.getJndiName(), dataSource.getContextName(),
                    String.valueOf(max), String.valueOf(active),
                    String.valueOf(idle), String.valueOf(available), String.valueOf(allocated)}));
            loggingDataSource(dataSource, max, idle, active, available, allocated);
        }
        isLogging = false;
    }

    private void loggingDataSource(JMXDataSource dataSource, int max, int idle, int active, int available, int allocated) {
        if (isLogging) {
            Logger.debug("I012", "JNDI = " + dataSource.getJndiName() + ", Context = "
                    + dataSource.getContextName() + ", max = " + max
                    + ", idle = " + idle + ", active = " + active
                    + ", available = " + available + ", allocated = " + allocated);
        }
    }

    /**
     * Turns the configured type into a monitor: the upper-cased string names a SupportJmxServer
     * constant, and the lower-cased string is passed to its factory method. An unknown name makes
     * valueOf throw IllegalArgumentException and yields the NULL monitor, as does an absent type.
     */
    DataSourceMonitor createDataSource(String type) {
        initialized = true;

        if (!StringUtils.isNotNone(type)) {
            return DataSourceMonitor.NULL;
        }

        try {
            return SupportJmxServer.valueOf(
                    type.toUpperCase()
            ).newInstance(type.toLowerCase());
        } catch (IllegalArgumentException e) {
            return DataSourceMonitor.NULL;
        }
    }
}
