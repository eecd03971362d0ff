/*
 * String keys used as parameter names, each value spelled exactly like its field name, so the
 * constant and the literal are interchangeable. The class holds key names only, never their
 * values, and names is built from this class object after every constant is set.
 */
package aries.core.field;

import aries.util.FieldNameVector;

public class ParameterFields {
    /**
     * Singular and plural keys such as session and sessions are distinct strings and never alias
     * each other.
     */
    public static final String id = "id";
    public static final String session = "session";
    public static final String sessions = "sessions";
    public static final String time = "time";
    public static final String sid = "sid";

    public static final String inst_id = "inst_id";
    public static final String data = "data";
    public static final String fileName = "fileName";
    public static final String direction = "direction";
    public static final String size = "size";
    public static final String offset = "offset";
    /**
     * startOffset and endOffset are keys in their own right, not variants that a lookup of offset
     * would find.
     */
    public static final String startOffset = "startOffset";
    public static final String endOffset = "endOffset";
    /**
     * Same text as the matching key in AgentLogInfoFields, so both classes refer to one parameter
     * name.
     */
    public static final String isJenniferLog = "isJenniferLog";

    public static final String thread = "thread";
    public static final String txid = "txid";
    public static final String priority = "priority";
    public static final String usr = "usr";
    /**
     * usr and pwd are only key names; this class stores no credential values.
     */
    public static final String pwd = "pwd";

    /**
     * Lowercase keys with s and e prefixes; shour and ehour below follow the same pattern, and
     * none of them equals startTime or endTime.
     */
    public static final String stime = "stime";
    public static final String etime = "etime";
    public static final String sdate = "sdate";
    public static final String edate = "edate";

    public static final String otype = "otype";
    /**
     * oid here and instanceOid further down are different strings; code reading one key does not
     * see the other.
     */
    public static final String oid = "oid";
    public static final String oids = "oids";

    public static final String date = "date";

    public static final String hash = "hash";

    public static final String service = "service";

    public static final String table = "table";

    public static final String crud = "crud";

    public static final String function = "function";

    public static final String mxid = "mxid";

    public static final String skey = "skey";

    public static final String year = "year";

    public static final String month = "month";

    public static final String shour = "shour";
    public static final String ehour = "ehour";
    public static final String mode = "mode";

    //Remote Agent
    public static final String agent = "agent";
    /**
     * expired, startTime and endTime use camelCase and are distinct from the lowercase stime and
     * etime keys.
     */
    public static final String expired = "expired";
    public static final String startTime = "startTime";
    public static final String endTime = "endTime";
    public static final String shortName = "shortName";
    public static final String longName = "longName";

    //CONF
    public static final String keys = "keys";

    public static final String start = "start";

    public static final String key = "key";

    /**
     * Underscore-separated keys; the strings match the field names exactly, case included, unlike
     * camelCase keys such as startRow.
     */
    public static final String collection_minimum_trace_count = "collection_minimum_trace_count";
    public static final String collection_auto_stack_trace_count = "collection_auto_stack_trace_count";
    public static final String socket_stack_local_port = "socket_stack_local_port";
    public static final String socket_stack_remote_port = "socket_stack_remote_port";

    public static final String clear = "clear";

    /**
     * clazz, order and loader are plain lowercase keys; clazz is spelled with a z, and that
     * spelling is the key.
     */
    public static final String clazz = "clazz";
    public static final String order = "order";
    public static final String loader = "loader";

    public static final String isHook = "isHook";

    public static final String loop = "loop";
    public static final String index = "index";

    public static final String minResponseTime = "minResponseTime";

    public static final String login = "login";

    public static final String limit = "limit";

    public static final String guid = "guid";

    public static final String instance = "instance";

    public static final String business = "business";

    public static final String host = "host";

    /**
     * Three underscore keys sharing the bad_response_ prefix, differing only in the final word.
     */
    public static final String bad_response_service = "bad_response_service";
    public static final String bad_response_sql = "bad_response_sql";
    public static final String bad_response_txcall = "bad_response_txcall";

    public static final String intervalInMinute = "intervalInMinute";  // 1 / 5 /....
    public static final String startRow = "startRow";  // Grid Index
    public static final String rowLimit = "rowLimit";  // Paging Limit

    public static final String queryList = "queryList";

    /**
     * rowFunctions and rowFunction differ only by the trailing s, so a typo silently selects the
     * other key.
     */
    public static final String rowFunctions ="rowFunctions";

    public static final String rowFunction = "rowFunction";

    public static final String countLimit =  "countLimit";

    public static final String startTimeInDay = "startTimeInDay";

    public static final String endTimeInDay = "endTimeInDay";

    public static final String columnList = "columnList";

    public static final String preferDotCount = "preferDotCount";

    public static final String urlPattern = "urlPattern";

    /**
     * instanceOid differs from oid and from inst_id above; all three are separate keys.
     */
    public static final String instanceOid = "instanceOid";
    public static final String instanceOids = "instanceOids";

    public static final String methodPattern = "methodPattern";
    public static final String languageType = "languageType";
    public static final String apiName = "apiName";
    public static final String url = "url";
    public static final String level = "level";

    /**
     * Same text as JvmInfoFields.value, so the two classes share this key name.
     */
    public static final String value = "value";

    /**
     * Six camelCase keys whose strings equal their field names, including long ones such as
     * parameterIndexForExtraction.
     */
    public static final String fullMethodDescription = "fullMethodDescription";
    public static final String useReturnForExtraction = "useReturnForExtraction";
    public static final String parameterIndexForExtraction = "parameterIndexForExtraction";
    public static final String captureReturn = "captureReturn";
    public static final String captureAllParameters = "captureAllParameters";
    public static final String parameterIndexToCapture = "parameterIndexToCapture";

    //LoadedClassInfo
    public static final String loadedClassTreeNodeType = "loadedClassTreeNodeType";
    public static final String appliedInstanceOidList = "appliedInstanceOidList";

    //ReturnUrlForCollecting
    public static final String returnUrlForCollecting = "returnUrlForCollecting";

    //MonitoredApiInfo
    public static final String monitoringUrlPatterns = "monitoringUrlPatterns";

    /**
     * Four camelCase keys with long names; as elsewhere, each string repeats its field name
     * exactly.
     */
    public static final String autoBackupTimeOffsetFromDayStart = "autoBackupTimeOffsetFromDayStart";
    public static final String autoBackup = "autoBackup";
    public static final String keepingDayCountForRealtimeData = "keepingDayCountForRealtimeData";
    public static final String keepingDayCountForStatisticData = "keepingDayCountForStatisticData";

    public static final String textType = "textType";
    public static final String commandResultCode = "commandResultCode";

    public static final String timeLimit = "timeLimit";

    public static final String approximateTime = "approximateTime";

    public static final String profileFilter =  "profileFilter";
    public static final String onlyProfilable = "onlyProfilable";

    /**
     * Longest key in the class, kept verbatim as the field name.
     */
    public static final String pendingAdvancedAgentOptionsOrEmpty =  "pendingAdvancedAgentOptionsOrEmpty";

    /**
     * Declared last; built from this class object once, during class initialization.
     */
    public static FieldNameVector names = FieldNameVector.toMap(ParameterFields.class);
}
