/*
 * Defines the numeric type codes for raw data records as int constants. Each code is distinct,
 * running from 5 to 32, and no constant here uses 15 or 16, so a new type must take a number not
 * already listed. Declaration order does not follow numeric order: STACK_TRACE_V2 is 20 but is
 * declared between 11 and 12.
 */
package aries.util;

public class RootRawDataType {

    public final static int ACTIVE_SERVICE_LIST = 5;
    public final static int TRANSACTION = 6;
    public final static int PROFILE_LIST = 7;
    public final static int SEPARATED_CPU_TIME_BETA = 8;
    public final static int DEPLOY_EVENT = 9;
    public final static int DEPLOY_RESOURCE = 10;
    /**
     * Marked deprecated; the V2 form below uses code 20.
     */
    @Deprecated
    public final static int STACK_TRACE = 11;
    public final static int STACK_TRACE_V2 = 20;
    public final static int SEPARATED_CPU_TIME = 12;
    public final static int DB_CONNECTION_COUNT = 13;
    public final static int ERROR = 14;
    public final static int ACCUMULATED_GC_TIME = 17;
    public final static int ACCUMULATED_GC_COUNT = 18;
    public final static int GC_TIME_BY_MEMORY_AREA = 19;
    public final static int JSON_STRING = 21;
    public final static int DISK_OR_PARTITION = 22;
    public final static int JENNIFER_FRONT_MEASURE = 23;
    public final static int CICS_METRICS = 24;
    public final static int PENDING_OPTION = 25;
    public final static int AGENT_WARNING_STATUS = 26;
    public final static int STARTING_TRANSACTION_COUNT = 27;
    public final static int HEAP_USAGE_BY_MEMORY_POOL = 28;
    public final static int APPLICATION_STATISTIC = 29;
    public final static int SQL_STATISTIC = 30;
    public final static int EXTERNAL_CALL_STATISTIC = 31;
    public final static int ERROR_STATISTIC = 32;
}
