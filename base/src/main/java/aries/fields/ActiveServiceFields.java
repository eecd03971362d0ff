/*
 * Defines only public static final String constants, each holding exactly the text of its own
 * identifier. A key such as sqlCount is therefore spelled once, and a misspelled reference fails
 * to compile instead of producing a key that matches nothing. There are no methods and no instance
 * state, so nothing here depends on call order; the class is purely a namespace of field keys.
 */
package aries.fields;

/**
 * Changing a constant's value changes the key text for all code that refers to it, while renaming
 * only the identifier leaves that text alone. Every entry here keeps the two identical, and new
 * entries should follow the same rule.
 */
public class ActiveServiceFields {
    public final static String serviceName = "serviceName";
    public final static String browser = "browser";
    public final static String ipaddr = "ipaddr";
    public final static String httpMethod = "httpMethod";
    public final static String httpQuery = "httpQuery";
    public final static String login = "login";
    public final static String dbSessionId = "dbSessionId";
    public final static String sqlHash = "sqlHash";
    public final static String sqlCurTime = "sqlCurTime";
    public final static String externalCallType = "externalCallType";
    public final static String externalCallHash = "externalCallHash";
    public final static String externalCallCurTime = "externalCallCurTime";
    public final static String guid = "guid";
    public final static String txid = "txid";
    /**
     * The constants carry no type information, so whether a key stands for a count, a time or text
     * is decided by whatever code stores a value under it.
     */
    public final static String sqlCount = "sqlCount";
    public final static String sqlTime = "sqlTime";
    public final static String externalCallCount = "externalCallCount";
    public final static String externalCallTime = "externalCallTime";
    public final static String fetchCount = "fetchCount";
    public final static String dbc = "dbc";
    public final static String errorCode = "errorCode";
    public final static String stack = "stack";
    public final static String cpuTime = "cpuTime";
    public final static String threadSuspended = "threadSuspended";
    public final static String agentStartTime = "agentStartTime";
    public final static String async = "async";
    public final static String recursiveCallCount = "recursiveCallCount";
    public final static String activeSocket = "activeSocket";
    public final static String runningConnectionName = "runningConnectionName";
    public final static String runningDataSourceName = "runningDataSourceName";
    public final static String batchCount = "batchCount";
    public final static String batchTime = "batchTime";
    public final static String asyncCallerIdOrN1 = "asyncCallerIdOrN1";
    public final static String sqlInlineParameters = "sqlInlineParameters";
    public final static String sqlBoundParameters = "sqlBoundParameters";
    public final static String elapsed = "elapsed";
    public final static String sqlParam1 = "sqlParam1";
    public final static String sqlParam2 = "sqlParam2";
    public final static String captureTime = "captureTime";
    public final static String sql = "sql";

}
