/*
 * Holds the agent's built-in default configuration values as static fields, grouped under banner
 * comments by feature area. Class initialization runs top to bottom. Most fields are literal
 * constants, a few paths are computed through BaseConfigureUtils, enable_datasource_trace is
 * decided from the running JVM's version, and static blocks fill several sets right after those
 * sets are declared. The final step builds names with FieldNameObjectMap.toMap over this same
 * class, which relies on every field above it already being assigned. The StringSet, array and
 * list fields are final references to shared mutable containers, so any change to their contents
 * is seen by every reader of the field.
 */
package aries.base.config;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.util.BaseConfigureUtils;
import aries.util.FieldNameObjectMap;
import aries.util.StringSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every member except the constructor is static, so the class serves as a namespace of defaults
 * rather than something to instantiate. A field whose initializer is a constant expression (a
 * primitive, char or String literal) is a compile-time constant, and javac copies its value into
 * each class that refers to it. Changing such a default therefore reaches those referring classes
 * only after they are recompiled.
 */
public class AgentBaseConfigValueDef {
    /**
     * Protected rather than public, so code outside the package can create an instance only
     * through a subclass; nothing here reads instance state, so an instance carries no data of its
     * own.
     */
    protected AgentBaseConfigValueDef() {
    }

    // excluded agent file name
    public static final StringSet _exclude_agent_file = new StringSet();
    /**
     * Like the other StringSet fields in this class, this set starts empty. Making it final fixes
     * only the reference, so entries added later through the shared object are visible to every
     * reader of the field.
     */
    public static final StringSet _allow_bci_class = new StringSet();
    final public static StringSet _ignore_bci_pattern = new StringSet();
    final public static boolean _ignore_anonymous_class = true;

    final public static StringSet _asm_common_super_class = new StringSet();
    final public static StringSet _ignore_asm_common_super_class = new StringSet();
    final public static boolean _asm_default_common_super_class = false;
    final public static boolean _asm_common_super_class_redefine = true;
    final public static int _timeout_module_loading = 10;
    final public static boolean _use_default_super_class = false;

    final public static boolean _debug_agent_text = false;
    final public static boolean _use_preload_for_base = false;
    final public static boolean _debug_profile = false;
    final public static boolean _dev_log = false;
    final public static boolean _debug_log = false;
    final public static String _view_server_url = "";
    final public static boolean _use_wakeup_processor = false;
    final public static boolean _register_as_parallel_capable = true;
    final public static boolean _use_jvm_system_loader = false;
    final public static boolean _enable_stacktrace_over_count_for_resultset = false;
    final public static int _result_set_size_threshold = 10000;
    final public static boolean enable_agent_shutdown_event = false;


    final public static String server_address = "127.0.0.1";
    final public static int server_port = 5000;
    final public static int server_grpc_port = 0;
    final public static boolean verbose_class = false;


    /**
     * 1048576 equals 1024 * 1024, i.e. 1 MiB when the limit is counted in bytes. The method-level
     * limits below are separate fields with their own defaults: 0 for the minimum and 48000 for
     * the maximum.
     */
    final public static int bci_class_max_size = 1048576;
    final public static int bci_method_min_size = 0;
    final public static int bci_method_max_size = 48000;

    /**
     * Array defaults in this class are empty literals rather than null, so a loop over one runs
     * zero times without needing a null check. The final modifier fixes only the array reference;
     * its elements can still be written, although a zero-length array has no elements to write.
     */
    final public static String non_public_class[] = {};
    final public static String non_public_member[] = {};

    final public static boolean dump_mode = false;
    final public static boolean dump_class_all = false;
    final public static String[] dump_class = {};
    final public static StringSet _exclude_agent_thread = new StringSet();
    final public static StringSet _exclude_agent_class = new StringSet();

    final public static boolean _use_fast_pointcut_for_performance = false;
    final public static boolean _only_use_method_selector = false;
    final public static long _timeout_redefine = 0;

    /***************** Agent Settings *****************/
    final public static boolean enable = true;
    final public static boolean enable_lena = false;
    /**
     * Unlike the literal defaults around it, this is not a compile-time constant. The path comes
     * from BaseConfigureUtils.getAgentLibraryPath at the moment this class is initialized, so it
     * follows the agent library location as it is then. log_dir, dump_dir and service_dump_dir are
     * resolved in the same way, each with its own subdirectory name.
     */
    final public static String config_dir = BaseConfigureUtils.getAgentLibraryPath("conf");
    /**
     * domain_id and inst_id are shorts, so any value put in their place must fit in -32768..32767.
     * agent_id shares the same -1 default but is an int and has the wider int range.
     */
    final public static short domain_id = -1;
    final public static short inst_id = -1;
    final public static String[] inst_id_array = {};
    final public static int inst_id_array_position = 0;
    /**
     * null is not a constant expression, so this field (like agent_name, log_file and
     * service_naming_by_job_parameter) is not inlined into referring classes. Code that reads it
     * must handle the null default.
     */
    final public static String inst_name = null;
    final public static int agent_id = -1;
    final public static String agent_name = null;
    final public static String[] user_log_dir = {};
    final public static String log_dir = BaseConfigureUtils.getAgentLibraryPath("logs");
    final public static String log_file = null;
    final public static String log_encoding = "UTF-8";
    final public static boolean log_rotation = true;
    /**
     * Stored as a byte, so a replacement level must fit in -128..127; log_max_age on the next line
     * is a short, limited to -32768..32767.
     */
    final public static byte log_level = 1;
    final public static short log_max_age = 0;
    final public static int logging_output_period = 60;
    final public static String encoding = "UTF-8";


    /***************** Instrumentation Settings *****************/

    final public static boolean debug_mode = false;
    final public static boolean debug_param = false;
    final public static String[] debug_class = {};
    final public static String[] debug_method = {};

    final public static String[] ignore_debug_class = {};
    final public static String[] ignore_debug_method = {};
    final public static boolean debug_connection_close = false;
    final public static String dump_dir = BaseConfigureUtils.getAgentLibraryPath("class_dump");
    final public static String service_dump_dir = BaseConfigureUtils.getAgentLibraryPath("service_dump");

    final public static boolean topology_mode = true;
    /**
     * The collection, socket and file bucket limits share the same 5000 default, but they are
     * separate constants, so each can be changed without affecting the others.
     */
    final public static int max_bucket_size_of_collection = 5000;
    final public static int max_bucket_size_of_socket = 5000;
    final public static int max_bucket_size_of_file = 5000;
    final public static boolean socket_dump = false;
    final public static boolean socket_read_dump = false;
    final public static boolean socket_write_dump = false;

    public static final boolean enable_sql_trace = true;
    /**
     * Decided once, during class initialization, from the running JVM: the value is true when
     * JavaVersion.isLessThan(ClassFileVersion.JAVA_V8) holds and false otherwise. Because the
     * initializer contains a method call, this is not a compile-time constant, so readers get the
     * value computed at run time instead of an inlined literal.
     */
    final public static boolean enable_datasource_trace = (JavaVersion.isLessThan(ClassFileVersion.JAVA_V8)) ? true : false;
    final public static StringSet jdbc_datasource_class = new StringSet();
    final public static boolean enable_wrapper_context_jdbc_trace = false;
    final public static int leak_check_finalizer_object_size = 1024;
    final public static int socket_stack_local_port = 0;
    final public static int socket_stack_remote_port = 0;
    final public static boolean enable_socket_wrapper = true;
    final public static boolean trace_socket_wrapper = true;
    final public static boolean enable_socket_wrapper_trace = false;
    /**
     * Both collection thresholds are int literals. The auto stack trace count of 50000 is five
     * times the minimum trace count of 10000.
     */
    public static final int collection_minimum_trace_count = 10000;
    public static final int collection_auto_stack_trace_count = 50000;

    /***************** File Profile Settings *****************/
    public static final boolean trace_file = true;

    /***************** Socket Profile Settings *****************/
    final public static boolean trace_socket = true;
    final public static boolean trace_nio_socket = false;

    /***************** Collection Profile Settings *****************/
    public static final boolean trace_collection = false;

    /***************** HttpURLConnection Profile Settings *****************/
    final public static boolean trace_http_url_connection = true;

    public static final boolean trace_http_client = false;
    final public static boolean trace_spring_rest_client = false;
    final public static boolean trace_throwable = false;
    final public static boolean trace_oom = false;

    /***************** Thread Profile Settings *****************/
    final public static boolean trace_thread = true;
    public static final boolean enable_detect_oom_on_thread = false;

    /***************** Trace of XMLParser *****************/
    final public static boolean trace_xml_parser = false;

    /***************** Trace of RMI *****************/
    final public static boolean trace_rmi = false;
    final public static boolean enable_deploy_event_trace = true;
    final public static boolean enable_deploy_resource_trace = true;
    /**
     * Built at class initialization from a dot-prefixed, lower-cased file name ending in
     * -deploy-cache. Unlike the directory defaults above, the location is resolved through
     * BaseConfigureUtils.getAgentPath rather than getAgentLibraryPath. The toLowerCase call keeps
     * this field from being a compile-time constant.
     */
    final public static String deploy_trace_cache_file = BaseConfigureUtils.getAgentPath("." + "Jennifer".toLowerCase() + "-deploy-cache");
    final public static boolean enable_resource_modification = true;
    final public static boolean enable_sql_pointcut = true;

    /***************** MongoDB Settings *****************/
    final public static boolean enable_mongodb_trace = true;
    final public static boolean enable_mongodb_connection_trace = true;
    final public static boolean enable_detect_http_incomplete_request = false;
    final public static boolean enable_auto_profile = false;
    /**
     * auto_profile_transaction_elapsed_time is declared long, while the check interval, queue
     * size, sampling interval, stack depth and method elapsed time after it are ints.
     */
    final public static long auto_profile_transaction_elapsed_time = 8000;
    final public static int auto_profile_transaction_check_interval = 1000;
    final public static int auto_profile_queue_size = 10000;
    final public static int auto_profile_sampling_interval = 100;
    final public static int auto_profile_sampling_stack_depth = 100;
    final public static int auto_profile_method_elapsed_time = 100;
    final public static StringSet auto_profile_method_class = new StringSet();
    final public static StringSet auto_profile_ignore_package = new StringSet();

    // packages skipped by the auto profiler by default
    static {
        // This block has to stay below the field's declaration. Static initializers run in textual
        // order, and reading the field by its simple name before it is declared is rejected as an
        // illegal forward reference. Entries are plain dotted package names, such as
        // java.util.concurrent.
        auto_profile_ignore_package.put("java.net");
        auto_profile_ignore_package.put("java.util.zip");
        auto_profile_ignore_package.put("java.util.concurrent");
        auto_profile_ignore_package.put("oracle.jdbc.driver");
        auto_profile_ignore_package.put("com.ibm.db2");
        auto_profile_ignore_package.put("com.mongodb");
        auto_profile_ignore_package.put("com.mysql.jdbc");
        auto_profile_ignore_package.put("com.microsoft.sqlserver.jdbc");
        auto_profile_ignore_package.put("com.sybase.jdbc");
        auto_profile_ignore_package.put("cubrid.jdbc.driver");
        auto_profile_ignore_package.put("org.mariadb.jdbc");
        auto_profile_ignore_package.put("org.hsqldb.jdbc");
        auto_profile_ignore_package.put("org.apache.derby");
        auto_profile_ignore_package.put("org.postgresql.jdbc");
        auto_profile_ignore_package.put("net.sourceforge.jtds.jdbc");
    }

    /**
     * The product 1000 * 60 * 60 * 24 is folded at compile time in int arithmetic to 86,400,000.
     * That fits below Integer.MAX_VALUE (2,147,483,647), so no overflow happens before the value
     * widens to long. Read as milliseconds, it is one day.
     */
    final public static long auto_profile_history_clear_interval = 1000 * 60 * 60 * 24;
    final public static long auto_profile_method_ignore_elapsed_time = 0;
    /**
     * These caps are independent int literals: 10000 for auto profile method classes, 30000 each
     * for methods and stacks, 20000 for texts and 10000 for SQL.
     */
    final public static int auto_profile_method_class_max_count = 10000;
    final public static int max_number_of_method = 30000;
    final public static int max_number_of_text = 20000;
    final public static int max_number_of_sql = 10000;
    final public static int max_number_of_stack = 30000;
    final public static boolean enable_lambda = false;
    final public static int limit_number_of_active_service = -1;

    /***************** PointCut - GROUP *****************/
    final public static List<PLCObject> high_priority_url_for_plc_group = new CopyOnWriteArrayList<PLCObject>();
    /**
     * Both priority lists start empty and are CopyOnWriteArrayList instances. Iteration therefore
     * works on a snapshot and never throws ConcurrentModificationException while another thread
     * adds to the list. The cost is that each add copies the whole backing array.
     */
    final public static List<PLCObject> low_priority_url_for_plc_group = new CopyOnWriteArrayList<PLCObject>();


    final public static String service_naming_by_job_parameter = null;
    final public static int profile_max_size = 1000;
    public final static int all_profile_max_size = 0;

    /***************** ProfileCpu Settings *****************/
    final public static boolean profile_transaction_cpu = true;
    final public static boolean profile_method_cpu = false;
    final public static boolean profile_db_cpu = true;
    final public static boolean profile_externalcall_cpu = true;
    final public static boolean profile_reactive_cpu = true;
    final public static boolean profile_spring_batch_cpu = true;

    final public static String db_connection_count[] = {};
    final public static String db_connection_get[] = {};
    final public static String db_connection_close[] = {};

    final public static String connection_close[] = {};
    final public static boolean enable_active_connection_trace = false;
    final public static boolean enable_jdbc_bootstrap_wrapper_factory = false;
    final public static boolean debug_connection_open = false;
    final public static boolean profile_ignore_connection = false;
    final public static boolean rollback_uncommited_close = false;
    final public static boolean ignore_rollback_uncommited_error = false;
    final public static boolean enable_jdbc_vendor_wrapper = false;
    final public static boolean enable_jdbc_wrapper = false;
    final public static StringSet jdbc_vendor_wrapper_supers = new StringSet();

    // vendor JDBC classes used as wrapper super classes by default
    static {
        // Filled right after the set's declaration, for the same textual-order reason as the auto
        // profile block above. The names cover driver-side connection, statement and result set
        // classes, followed by pool-side wrapped and delegating classes.
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.OracleConnection");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.LogicalConnection");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.PhysicalConnection");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.OracleStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.OracleCallableStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.OraclePreparedStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.OracleResultSetImpl");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T4CConnection");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T4CPreparedStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T4CCallableStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T4CStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T2CConnection");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T2CPreparedStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T2CCallableStatement");
        jdbc_vendor_wrapper_supers.put("oracle.jdbc.driver.T2CStatement");
        jdbc_vendor_wrapper_supers.put("org.apache.derby.client.net.NetResultSet");
        jdbc_vendor_wrapper_supers.put("org.apache.derby.client.am.ResultSet");
        jdbc_vendor_wrapper_supers.put("org.jboss.jca.adapters.jdbc.WrappedConnection");
        jdbc_vendor_wrapper_supers.put("org.jboss.jca.adapters.jdbc.WrappedStatement");
        jdbc_vendor_wrapper_supers.put("org.jboss.jca.adapters.jdbc.WrappedPreparedStatement");
        jdbc_vendor_wrapper_supers.put("org.jboss.jca.adapters.jdbc.WrappedCallableStatement");
        jdbc_vendor_wrapper_supers.put("org.jboss.jca.adapters.jdbc.WrappedResultSet");
        // Entries are binary class names, in the form Class.getName returns. Here $ separates a
        // nested class from its enclosing class, so the canonical form with a dot in that position
        // would not be an equal string.
        jdbc_vendor_wrapper_supers.put("org.apache.tomcat.dbcp.dbcp.PoolingDataSource$PoolGuardConnectionWrapper");
        jdbc_vendor_wrapper_supers.put("org.apache.tomcat.dbcp.dbcp.DelegatingConnection");
        jdbc_vendor_wrapper_supers.put("org.apache.tomcat.dbcp.dbcp.DelegatingStatement");
        jdbc_vendor_wrapper_supers.put("org.apache.tomcat.dbcp.dbcp.DelegatingPreparedStatement");
        jdbc_vendor_wrapper_supers.put("org.apache.tomcat.dbcp.dbcp.DelegatingResultSet");
    }

    /**
     * The JDBC flags form mostly parallel groups. The wrapper, trace, auto-close and
     * unclosed-check groups each cover connection, statement, prepared statement, callable
     * statement and result set. The reserved-SQL group has no connection entry.
     */
    final public static boolean enable_wrapper_connection = true;
    final public static boolean enable_wrapper_statement = true;
    final public static boolean enable_wrapper_preparedstatement = true;
    final public static boolean enable_wrapper_callablestatement = true;
    final public static boolean enable_wrapper_resultset = true;
    final public static boolean enable_connection_trace = true;
    final public static boolean enable_statement_trace = true;
    final public static boolean enable_preparedstatement_trace = true;
    final public static boolean enable_callablestatement_trace = true;
    final public static boolean enable_resultset_trace = true;
    final public static boolean enable_reserved_sql_statement = false;
    final public static boolean enable_reserved_sql_preparedstatement = false;
    final public static boolean enable_reserved_sql_callablestatement = false;
    final public static boolean enable_reserved_sql_resultset = false;
    final public static boolean auto_connection_close = false;
    final public static boolean auto_statement_close = false;
    final public static boolean auto_preparedstatement_close = false;
    final public static boolean auto_callablestatement_close = false;
    final public static boolean auto_resultset_close = false;
    final public static boolean check_connection_unclosed = true;
    final public static boolean check_statement_unclosed = true;
    final public static boolean check_preparedstatement_unclosed = true;
    final public static boolean check_callablestatement_unclosed = true;
    final public static boolean check_resultset_unclosed = true;
    final public static StringSet naming_context_class = new StringSet();
    final public static int sql_profile_bind_param_length = 50;
    final public static String[] ignore_profile_sql = {};
    final public static String[] ignore_profile_sql_hash = {};
    final public static boolean enable_jdbc_trace_parent = false;
    /**
     * Both SQL encodings default to the same UTF-8 name as log_encoding and encoding above, but
     * they are separate fields, so each can differ.
     */
    final public static String sql_query_encoding = "UTF-8";
    final public static String sql_parameter_encoding = "UTF-8";
    final public static boolean enable_repeat_sql_summary = false;
    final public static int repeat_sql_summary_count = 100;
    final public static String topology_http_header_key = "X-J_HTTP_TUID_";
    final public static boolean enable_connection_url_trace = false;
    final public static String[] ignore_sql_exception_message = {};
    final public static boolean enable_thread_kill_with_socket_close = false;
    final public static boolean profile_service_name_use_first_execute = false;
    final public static boolean service_append_naming_use_first_execute = false;
    final public static boolean enable_non_servlet_thread_jdbc_trace = false;

    /***************** Recursive Call Settings *****************/
    final public static int recursive_call_max_count = 50000;
    final public static boolean enable_recursive_call_stacktrace = false;
    final public static int recursive_call_stacktrace_size = 100;
    final public static String datasource_jmx_server = "";
    final public static String jmx_user = "";
    final public static String jmx_password = "";
    final public static String jmx_host = "";
    final public static String jmx_ip = "127.0.0.1";
    final public static String jmx_port = "";
    final public static String jmx_server_name_for_jeus = "";
    /**
     * 1000 * 60 is folded at compile time to 60000, which is one minute when read as milliseconds.
     * wait_initial_time_millis_auto_stack_trace further down uses the same product.
     */
    final public static long wait_initial_time_for_jmx_server = 1000 * 60;
    final public static boolean statistics_enabled_for_jboss = true;

    /***************** Webserver Settings *****************/
    final public static StringSet allow_url = new StringSet();
    final public static String allow_url_prefix[] = {};
    final public static String allow_url_postfix[] = {};
    /**
     * The list has 22 suffixes, each including its leading dot. For .gif, .jpg, .html, .htc, .png,
     * .bmp, .eot and .woff, both lower- and upper-case spellings are listed. .zip, .txt, .css,
     * .js, .swf and .ico appear only in lower case.
     */
    final public static String ignore_url_postfix[] = {".gif", ".GIF", ".jpg", ".JPG", ".zip",
            ".html", ".HTML", ".txt", ".css", ".js", ".swf", ".htc", ".HTC", ".png", ".PNG", ".ico", ".bmp",
            ".BMP", ".eot", ".EOT", ".woff", ".WOFF"};
    final public static StringSet ignore_url = new StringSet();
    final public static String ignore_url_prefix[] = {};
    final public static String replace_url_regex = "";
    final public static boolean ignore_url_lazy_check = false;
    final public static String ignore_user_agent_header[] = {};
    final public static String static_collection_dump_target[] = {};
    final public static String url_additional_request_keys[] = {};
    final public static String db_session_sql[] = {};
    public static final boolean enable_multi_tier_trace = true;
    public static final String guid_http_header_key = "_J_GUID_";
    public static final boolean send_guid_using_http_header = true;
    public static final boolean enable_guid_from_txid = false;
    public static final boolean enable_guid_from_rmi = false;
    /**
     * guid_max_length and limit_number_of_active_service both default to -1. They are int
     * literals, so the value is inlined into referring classes like the other numeric constants.
     */
    public static final int guid_max_length = -1;
    public static final boolean profile_http_header_all = false;
    public static final String profile_http_header[] = {};
    public static final boolean profile_http_parameter_names = false;
    public static final String profile_http_parameter[] = {};
    /**
     * Like sql_profile_bind_param_length (50) and the 80-character method parameter and return
     * lengths, this is a separate int default of 40.
     */
    public static final int profile_http_value_length = 40;
    public static final String user_by_http_header = "";

    /***************** DB2 *****************/
    final public static boolean enable_db2_additional_trace = false;
    public static final boolean enable_db2_for_exem = false;

    /***************** Service Exception Settings *****************/
    final public static String service_naming_by_http_header = "";
    final public static String append_service_naming_by_http_header[] = {};
    final public static boolean use_service_naming_by_query_string = false;
    final public static boolean collect_original_service_naming = false;
    final public static String service_naming_delimiter = "+";
    final public static String userid_by_http_session = "";
    final public static boolean enable_service_exception_event = true;
    final public static boolean enable_method_exception_event = false;
    final public static boolean enable_sql_exception_event = true;
    final public static boolean enable_externalcall_exception_event = false;
    final public static boolean enable_batch_exception_event = false;
    final public static boolean ignore_http_io_exception = false;
    public static final boolean ignore_socket_exception = false;
    public static final boolean ignore_connect_exception = false;
    public static final String jennifer_front_js = "";
    public static final boolean enable_jennifer_front = false;
    public static final String jennifer_front_response_url = "";
    public static final boolean enable_jennifer_front_hosting_url = false;
    public static final String jennifer_front_hosting_url = "";
    public static final boolean jennifer_front_only = false;
    public static final String remote_address_header_key[] = {};
    public static final int remote_address_header_key_idx = 0;
    public static final String remote_address_header_key_delimiter = ",";
    public static final boolean using_remote_address_for_wmonid = false;
    public static final String wmonid_cookie_domain = "";
    public static final boolean enable_trace_http_user_agent = true;
    public static final String request_set_character_encoding = "";
    public static final String response_set_character_encoding = "";

    /***************** HttpPostRequest *****************/
    public static final String[] ignore_url_post_request_parsing_prefix = {};
    public static final String[] http_post_request_tracking_list = {};
    public static final String[] ignore_sql_trace_service = {};
    /**
     * request_reject_type defaults to 0, while repetitive_call_reject_type further down defaults
     * to 1. The redirect URL and message fields next to each are independent strings.
     */
    public static final int request_reject_type = 0;
    public static final String request_reject_redirect_url = "/error.html";
    public static final String request_reject_message = "Workload is so high. Please, try again later!";
    public static final boolean enable_reject_log = true;
    public static final boolean include_query_string_in_reject_log = true;
    public static final boolean enable_http_only_for_wmonid_cookie = false;
    public static final boolean enable_secure_for_wmonid_cookie = false;
    /**
     * An int literal of 365. Like the other wmonid cookie defaults around it, it is a compile-time
     * constant.
     */
    public static final int expire_date_for_wmonid_cookie = 365;
    public static final String append_attribute_for_wmonid_cookie = "";

    /**
     * Mobile monitoring
     */
    final public static boolean enable_mobile_monitoring = false;
    final public static String mobile_monitoring_outgoing_key = "IMQA";
    final public static String mobile_monitoring_incoming_key = "JENNIFER";

    final public static String[] object_leak_checker_open = {};
    final public static String[] object_leak_checker_close = {};

    final public static String[] parsed_object_leak_checker_open = {};
    final public static String[] parsed_object_leak_checker_close = {};

    final public static boolean debug_vendor_wrapper = false;
    final public static String vendor_wrapper_test_sql = "";
    /**
     * parsed_sql_cache_count shares the value 10000 with several other size and count limits in
     * this class, but it is defined on its own.
     */
    final public static int parsed_sql_cache_count = 10000;
    final public static boolean enable_parse_sql = true;
    final public static boolean remove_sql_comment = false;
    final public static boolean enable_parse_sql_tablename = false;
    final public static boolean enable_parse_sql_with_key = false;
    final public static boolean use_callablestatement_parameter_name = false;
    final public static boolean disable_sqltype_parameter = false;
    /**
     * max_size_to_parameter is 1000. The three minimum-time thresholds after it default to 0, so
     * these four numeric defaults are independent int literals.
     */
    final public static int max_size_to_parameter = 1000;
    final public static int min_sql_time_to_collect_parameter = 0;
    final public static int min_sql_time_to_collect = 0;
    final public static int min_sql_fetch_time_to_collect = 0;
    final public static boolean collect_db_open_close_message = true;
    final public static boolean collect_db_transaction_message = true;
    final public static boolean collect_sql_fetch_count_unconditional = false;
    final public static boolean collect_sql_fetch_time = true;
    final public static boolean collect_sql_inline_parameter = true;
    final public static boolean collect_sql_bound_parameter = true;
    final public static boolean enable_connection_fullstack_trace = false;
    final public static boolean enable_statement_fullstack_trace = false;
    final public static boolean enable_resultset_fullstack_trace = false;
    final public static boolean enable_connection_leak_trace = true;
    final public static boolean enable_statement_leak_trace = false;
    final public static boolean enable_resultset_leak_trace = false;
    final public static boolean each_send_for_leak_object = false;
    final public static int sql_fetch_warning_count = 10000;

    /**
     * DB2 instance name
     */
    final public static String get_instance_name_through_query = "SELECT INST_NAME FROM SYSIBMADM.ENV_INST_INFO";
    final public static boolean enable_loupeon_oracle = false;
    final public static boolean enable_loupeon_db2 = false;
    final public static boolean enable_sherpa_oracle = false;
    final public static boolean enable_sherpa_tibero = false;
    final public static boolean enable_sherpa_mssql = false;
    final public static boolean _use_module_for_sherpa = false;
    final public static int sql_elapsed_time_for_sherpa = 1000;
    final public static boolean enable_profile_guid_for_sherpa = false;
    final public static boolean enable_sap = false;
    final public static boolean enable_klugeye = false;
    final public static int mongodb_collect_object_base_elapsed_time = 0;
    final public static int mongodb_collect_object_base_length = 50;
    final public static int profile_method_parameter_value_length = 80;
    final public static int profile_method_return_value_length = 80;
    /**
     * Each auto-kill or auto-close setting pairs a false flag with a zero threshold or timeout.
     * The flag and the number are separate fields, so enabling a flag without setting its number
     * leaves that number at 0.
     */
    final public static boolean enable_long_running_thread_auto_kill = false;
    final public static long long_running_thread_auto_kill_timeout = 0;
    final public static boolean enable_cpu_consuming_thread_auto_kill = false;
    final public static long cpu_consuming_thread_auto_kill_threshold = 0;
    final public static long long_running_active_service_auto_close_timeout = 0;
    final public static boolean send_transaction_in_application_thread = false;
    final public static boolean _use_profile_stack_for_file = false;
    final public static StringSet ignore_profile_for_file_extension = new StringSet();

    static {
        // The extension is stored with its leading dot, in the same style as the entries of
        // ignore_url_postfix. This block also follows its set's declaration, for the textual-order
        // reason given above.
        ignore_profile_for_file_extension.put(".class");
    }

    /**
     * TPS
     */
    final public static boolean enable_repetitive_call_observation = false;
    /**
     * The limit count and the check time both default to 30. The allowed and blocked address
     * arrays after them start empty.
     */
    final public static int repetitive_call_limit_count = 30;
    final public static int repetitive_call_check_second_time = 30;
    final public static String repetitive_call_allowed_ip_address[] = {};
    final public static String repetitive_call_blocked_ip_address[] = {};
    final public static String repetitive_call_reject_message = "";
    final public static String repetitive_call_reject_redirect_url = "";
    final public static int repetitive_call_reject_type = 1;
    final public static boolean repetitive_call_check_only_transaction_without_wmonid = false;
    final public static boolean repetitive_call_check_only_same_url_call = false;

    final public static boolean _use_context_class_loader_for_thread = false;
    final public static String[] profile_method_class = {};
    final public static boolean profile_method_param_extract_array = false;
    final public static boolean profile_method_return_extract_array = false;

    /**
     * Auto Stack Trace
     */
    final public static boolean enable_auto_stack_trace = true;
    /**
     * The interval of 5000 is a long literal. The initial wait on the next line is 1000 * 60 =
     * 60000, which the field name marks as milliseconds, i.e. one minute.
     */
    final public static long auto_stack_trace_interval = 5000;
    final public static long wait_initial_time_millis_auto_stack_trace = 1000 * 60;

    /**
     * Adapter
     */
    final public static String adapter_http_service = "";
    final public static String adapter_service = "";
    final public static String adapter_externalcall = "";
    final public static String adapter_guid = "";
    final public static String adapter_method = "";
    final public static String adapter_service_name = "";
    final public static String adapter_user = "";
    final public static String adapter_custom_method = "";

    final public static int dump_active_service = 100;
    final public static int dump_active_service_max_age = 0;
    /**
     * dump_snapshoot_interval (500) is one tenth of dump_trigger_interval (5000). The over-count
     * of 3 and the 0L elapsed time after them are separate defaults.
     */
    final public static int dump_snapshoot_interval = 500;
    final public static int dump_trigger_interval = 5000;
    final public static int dump_active_service_over_count = 3;
    /**
     * Written with an L suffix because the field is a long, whereas the dump_active_service fields
     * above are ints.
     */
    final public static long dump_active_service_elapsed_time = 0L;
    final public static boolean dump_active_service_enable_sql_parameter = true;

    final public static String front_end_measure_origin_sender = "*";
    final public static boolean lazy_profile = false;
    final public static int lazy_profile_time = 0;
    final public static boolean lazy_profile_initialized = false;
    final public static boolean lazy_trace_thread = true;
    /**
     * A char literal, so any replacement must be a single UTF-16 code unit, not a String.
     */
    final public static char profile_service_ntype = 'F';
    public static final String[] profile_custom_pattern = {};
    public static final String[] profile_method_pattern = {};
    final public static boolean collect_cics = false;
    final public static boolean test_collect_cics = false;
    final public static long _delay_thread_creation_time = 0;
    final public static boolean _use_preload_for_runtime = false;
    final public static boolean send_transaction_name_on_active_service = false;
    final public static boolean enable_reactor = false;
    final public static boolean enable_async_servlet = false;
    final public static int lettuce_args_length = 64;
    final public static boolean enable_async_executor = false;

    /**
     * profile_buffer_size is an int literal of 512. It is unrelated to the four statistic max
     * counts below, which each default to 10000.
     */
    final public static int profile_buffer_size = 512;
    final public static long collect_profile_base_on_transaction_time = 0;
    final public static boolean collect_profile_start_nanotime = false;
    final public static boolean use_profile_random_index = false;
    final public static boolean auto_stack_trace_collect_non_transaction = false;
    final public static boolean debug_auto_stack_trace = false;
    final public static boolean collect_statistic_on_agent = false;
    /**
     * The application, SQL, external call and error statistic limits all default to 10000 but are
     * separate constants.
     */
    final public static int application_statistic_max_count = 10000;
    final public static int sql_statistic_max_count = 10000;
    final public static int external_call_statistic_max_count = 10000;
    final public static int error_statistic_max_count = 10000;
    final public static boolean use_profile_socket_in_sql = false;
    final public static String dot_file = "";
    final public static String hostname = "";
    final public static String hostname_from_env = "";
    final public static String[] ignore_externalcall_exception_message = {};
    final public static String[] ignore_service_exception_message = {};
    final public static boolean enable_opentelemetry = false;
    final public static String otel_service_name_source = "inst_id";
    final public static boolean enable_reserved_service = true;
    final public static boolean enable_jboss_modules_system_pkgs = true;

    /**
     * OpenTelemetry Instrumentation
     */
    final public static String otel_instrumentation_methods_parameter_include = "";
    final public static String otel_instrumentation_methods_return_include = "";
    /**
     * Kept as the last field because static initializers run top to bottom. When toMap reflects
     * over this class, every field above, including the sets filled by the static blocks, already
     * holds its value. Placed higher, it would run while the later computed, array and set fields
     * were still null; constant-expression fields are assigned before any initializer runs, so
     * they do not depend on this order. Unlike every other field here, names is not final, so it
     * can be reassigned at run time.
     */
    public static FieldNameObjectMap names = FieldNameObjectMap.toMap(AgentBaseConfigValueDef.class, false, true);
}
