/*
 * Defines the agent's configuration key strings as public static final String constants, plus a
 * names table built from this class. Each constant's value is exactly its own field name, so the
 * constant and the key text can be used interchangeably. Every constant is a compile-time
 * constant, so its literal is copied into each class that references it when that class is
 * compiled; changing a value therefore means recompiling those classes too. The names field is
 * declared last and is built from this class object. Constant fields get their values before any
 * static initializer code runs, so every key is already set when that call happens. The class
 * holds no instance state, only shared immutable keys.
 */
package aries.base.config;

import aries.util.FieldNameVector;

/**
 * Holds only static members. The key strings carry no default value, value type or allowed range;
 * this class fixes only the exact text of each key.
 */
public class AgentBaseConfigDef {
    /**
     * The leading underscore is part of the key text itself. Any lookup or configuration entry for
     * an underscore-prefixed constant must include it, or the text will not match.
     */
    public static final String _exclude_agent_file = "_exclude_agent_file";
    public static final String _allow_bci_class = "_allow_bci_class";
    public static final String _ignore_bci_pattern = "_ignore_bci_pattern";
    public static final String _ignore_anonymous_class = "_ignore_anonymous_class";
    /**
     * The four asm_common_super_class keys from here share one stem and differ only by the extra
     * words around it (_ignore_, _default_, _redefine). A search for the stem finds the whole
     * family.
     */
    public static final String _asm_common_super_class = "_asm_common_super_class";
    public static final String _ignore_asm_common_super_class = "_ignore_asm_common_super_class";
    public static final String _asm_default_common_super_class = "_asm_default_common_super_class";
    public static final String _asm_common_super_class_redefine = "_asm_common_super_class_redefine";

    /**
     * Underscore-prefixed and plain keys are mixed in this block and in later ones. Whether a key
     * starts with an underscore is set per constant, not per group of lines.
     */
    public static final String _timeout_module_loading = "_timeout_module_loading";
    public static final String _use_default_super_class = "_use_default_super_class";
    public static final String _debug_agent_text = "_debug_agent_text";
    public static final String _use_preload_for_base = "_use_preload_for_base";
    public static final String _debug_profile = "_debug_profile";
    public static final String _dev_log = "_dev_log";
    public static final String _debug_log = "_debug_log";
    public static final String _view_server_url = "_view_server_url";
    public static final String _use_wakeup_processor = "_use_wakeup_processor";
    public static final String _register_as_parallel_capable = "_register_as_parallel_capable";
    public static final String _use_jvm_system_loader = "_use_jvm_system_loader";
    public static final String _enable_stacktrace_over_count_for_resultset = "_enable_stacktrace_over_count_for_resultset";
    public static final String _result_set_size_threshold = "_result_set_size_threshold";
    /**
     * This key has no leading underscore even though the keys just above it do. Blank-line groups
     * here do not imply a shared prefix.
     */
    public static final String enable_agent_shutdown_event = "enable_agent_shutdown_event";

    /**
     * The three server_ keys are separate strings. server_port and server_grpc_port share no text
     * that would let one be derived from the other.
     */
    public static final String server_address = "server_address";
    public static final String server_port = "server_port";
    public static final String server_grpc_port = "server_grpc_port";

    /**
     * verbose_class and the bci_ size keys that follow are plain strings. bci_method_min_size and
     * bci_method_max_size are two independent keys, and no ordering between their values is
     * enforced here.
     */
    public static final String verbose_class = "verbose_class";
    public static final String bci_class_max_size = "bci_class_max_size";
    public static final String bci_method_min_size = "bci_method_min_size";
    public static final String bci_method_max_size = "bci_method_max_size";
    public static final String non_public_class = "non_public_class";
    public static final String non_public_member = "non_public_member";
    /**
     * dump_class is a prefix of dump_class_all two lines below, so only an exact string comparison
     * tells them apart. The dump_ prefix also appears in dump_dir, service_dump_dir and the
     * dump_active_service keys further down.
     */
    public static final String dump_mode = "dump_mode";
    public static final String dump_class_all = "dump_class_all";
    public static final String dump_class = "dump_class";
    /**
     * _exclude_agent_thread and _exclude_agent_class sit apart from _exclude_agent_file at the top
     * of the class. A search on _exclude_agent_ returns all three.
     */
    public static final String _exclude_agent_thread = "_exclude_agent_thread";
    public static final String _exclude_agent_class = "_exclude_agent_class";
    public static final String _use_fast_pointcut_for_performance = "_use_fast_pointcut_for_performance";
    public static final String _only_use_method_selector = "_only_use_method_selector";
    public static final String _timeout_redefine = "_timeout_redefine";
    /**
     * The text enable is a prefix of every enable_ key in this class. Only an exact comparison
     * separates this key from them.
     */
    public static final String enable = "enable";
    public static final String enable_lena = "enable_lena";
    public static final String config_dir = "config_dir";

    /**
     * domain_id, inst_id, inst_id_array and inst_id_array_position are four distinct keys. inst_id
     * is a prefix of the two array keys, and nothing in this class links their values.
     */
    public static final String domain_id = "domain_id";
    public static final String inst_id = "inst_id";
    public static final String inst_id_array = "inst_id_array";
    /**
     * The extra spacing before the semicolon changes nothing; the value is still exactly the field
     * name.
     */
    public static final String inst_id_array_position ="inst_id_array_position"    ;
    public static final String inst_name = "inst_name";
    public static final String agent_id = "agent_id";
    public static final String agent_name = "agent_name";
    /**
     * user_log_dir and log_dir are different keys with different text, and so are the other log_
     * keys and logging_output_period. None is an alias of another.
     */
    public static final String user_log_dir = "user_log_dir";
    public static final String log_dir = "log_dir";
    public static final String log_file = "log_file";
    public static final String log_encoding = "log_encoding";
    public static final String log_rotation = "log_rotation";
    public static final String log_level = "log_level";
    public static final String log_max_age = "log_max_age";
    public static final String logging_output_period = "logging_output_period";

    /**
     * encoding stands alone here. log_encoding, sql_query_encoding and sql_parameter_encoding are
     * separate keys whose text only ends with the same word.
     */
    public static final String encoding = "encoding";
    public static final String debug_mode = "debug_mode";
    public static final String debug_param = "debug_param";
    public static final String debug_class = "debug_class";
    public static final String debug_method = "debug_method";
    public static final String ignore_debug_class = "ignore_debug_class";
    public static final String ignore_debug_method = "ignore_debug_method";
    public static final String debug_connection_close = "debug_connection_close";
    /**
     * dump_dir and service_dump_dir differ by their service_ prefix. Because the value equals the
     * field name, a new key added here must use the same text in both places to keep that rule.
     */
    public static final String dump_dir = "dump_dir";
    public static final String service_dump_dir = "service_dump_dir";
    public static final String topology_mode = "topology_mode";
    /**
     * The three max_bucket_size_of_ keys differ only in their final word: collection, socket or
     * file.
     */
    public static final String max_bucket_size_of_collection = "max_bucket_size_of_collection";
    public static final String max_bucket_size_of_socket = "max_bucket_size_of_socket";
    public static final String max_bucket_size_of_file = "max_bucket_size_of_file";
    /**
     * socket_dump is a prefix of socket_read_dump and socket_write_dump only in the sense of
     * shared words. The three strings are compared whole, so none matches another.
     */
    public static final String socket_dump = "socket_dump";
    public static final String socket_read_dump = "socket_read_dump";
    public static final String socket_write_dump = "socket_write_dump";

    /**
     * This key is declared alone between blank lines. Grouping has no effect on how the strings
     * are used; the text alone identifies the key.
     */
    public static final String enable_sql_trace = "enable_sql_trace";

    /**
     * The enable_datasource_trace group mixes enable_ flags with jdbc_datasource_class and a
     * leak_check_ size key. Related-looking keys are not bundled into any structure here.
     */
    public static final String enable_datasource_trace = "enable_datasource_trace";
    public static final String jdbc_datasource_class = "jdbc_datasource_class";
    public static final String enable_wrapper_context_jdbc_trace = "enable_wrapper_context_jdbc_trace";
    public static final String leak_check_finalizer_object_size = "leak_check_finalizer_object_size";

    /**
     * The two socket_stack_ keys differ only in local versus remote.
     */
    public static final String socket_stack_local_port = "socket_stack_local_port";
    public static final String socket_stack_remote_port = "socket_stack_remote_port";

    /**
     * enable_socket_wrapper, trace_socket_wrapper and enable_socket_wrapper_trace use the same
     * words in three different orders and are three different strings. A caller must use the exact
     * constant rather than rebuild the text.
     */
    public static final String enable_socket_wrapper = "enable_socket_wrapper";
    public static final String trace_socket_wrapper = "trace_socket_wrapper";
    public static final String enable_socket_wrapper_trace = "enable_socket_wrapper_trace";
    /**
     * The two collection_ count keys share a prefix with no other key. The trace_collection key
     * below puts the same word at the end instead.
     */
    public static final String collection_minimum_trace_count = "collection_minimum_trace_count";
    public static final String collection_auto_stack_trace_count = "collection_auto_stack_trace_count";
    /**
     * The trace_ keys from here each name one target: file, socket, nio_socket, collection,
     * http_url_connection and so on. trace_socket and trace_nio_socket are distinct because the
     * comparison covers the whole string.
     */
    public static final String trace_file = "trace_file";
    public static final String trace_socket = "trace_socket";
    public static final String trace_nio_socket = "trace_nio_socket";
    public static final String trace_collection = "trace_collection";
    public static final String trace_http_url_connection = "trace_http_url_connection";
    public static final String trace_http_client = "trace_http_client";
    public static final String trace_spring_rest_client = "trace_spring_rest_client";
    public static final String trace_throwable = "trace_throwable";
    public static final String trace_oom = "trace_oom";
    public static final String trace_thread = "trace_thread";
    /**
     * enable_detect_oom_on_thread sits among the trace_ keys but uses the enable_ form. trace_oom
     * and trace_thread above it are separate keys.
     */
    public static final String enable_detect_oom_on_thread = "enable_detect_oom_on_thread";
    public static final String trace_xml_parser = "trace_xml_parser";
    public static final String trace_rmi = "trace_rmi";

    /**
     * The two enable_deploy_ keys and deploy_trace_cache_file share the word deploy, but only the
     * first two share a prefix.
     */
    public static final String enable_deploy_event_trace = "enable_deploy_event_trace";
    public static final String enable_deploy_resource_trace = "enable_deploy_resource_trace";
    public static final String deploy_trace_cache_file = "deploy_trace_cache_file";

    /**
     * Like every constant here, this one is implicitly shared by all users of the class. Being
     * static final with a literal initializer, its value can never change at run time.
     */
    public static final String enable_resource_modification = "enable_resource_modification";

    /**
     * The keys from here to the auto_profile block are independent enable_ flags.
     * enable_mongodb_trace is a prefix of enable_mongodb_connection_trace only in the sense of
     * shared words, since the texts differ in the middle.
     */
    public static final String enable_sql_pointcut = "enable_sql_pointcut";
    public static final String enable_mongodb_trace = "enable_mongodb_trace";
    public static final String enable_mongodb_connection_trace = "enable_mongodb_connection_trace";
    public static final String enable_detect_http_incomplete_request = "enable_detect_http_incomplete_request";
    /**
     * enable_auto_profile is followed by ten auto_profile_ keys. auto_profile_method_class is a
     * prefix of auto_profile_method_class_max_count, so only an exact match keeps them apart.
     */
    public static final String enable_auto_profile = "enable_auto_profile";
    public static final String auto_profile_transaction_elapsed_time = "auto_profile_transaction_elapsed_time";
    public static final String auto_profile_transaction_check_interval = "auto_profile_transaction_check_interval";
    public static final String auto_profile_queue_size = "auto_profile_queue_size";
    public static final String auto_profile_sampling_interval = "auto_profile_sampling_interval";
    public static final String auto_profile_sampling_stack_depth = "auto_profile_sampling_stack_depth";
    public static final String auto_profile_method_elapsed_time = "auto_profile_method_elapsed_time";
    public static final String auto_profile_method_class = "auto_profile_method_class";
    public static final String auto_profile_ignore_package = "auto_profile_ignore_package";
    public static final String auto_profile_history_clear_interval = "auto_profile_history_clear_interval";
    public static final String auto_profile_method_ignore_elapsed_time = "auto_profile_method_ignore_elapsed_time";
    public static final String auto_profile_method_class_max_count = "auto_profile_method_class_max_count";
    /**
     * The four max_number_of_ keys differ only in their last word: method, text, sql or stack.
     */
    public static final String max_number_of_method = "max_number_of_method";
    public static final String max_number_of_text = "max_number_of_text";
    public static final String max_number_of_sql = "max_number_of_sql";
    public static final String max_number_of_stack = "max_number_of_stack";
    public static final String enable_lambda = "enable_lambda";
    /**
     * The two _priority_url_for_plc_group keys differ only in their first word, high versus low.
     * The odd abbreviation in them is part of the key text and must be kept as written.
     */
    public static final String limit_number_of_active_service = "limit_number_of_active_service";
    public static final String high_priority_url_for_plc_group = "high_priority_url_for_plc_group";
    public static final String low_priority_url_for_plc_group = "low_priority_url_for_plc_group";
    public static final String service_naming_by_job_parameter = "service_naming_by_job_parameter";
    /**
     * profile_max_size is contained in all_profile_max_size, but as a suffix, not a prefix. An
     * exact comparison still separates them.
     */
    public static final String profile_max_size = "profile_max_size";
    public static final String all_profile_max_size = "all_profile_max_size";
    /**
     * The six profile_*_cpu keys fill one pattern with a different middle word each: transaction,
     * method, db, externalcall, reactive and spring_batch.
     */
    public static final String profile_transaction_cpu = "profile_transaction_cpu";
    public static final String profile_method_cpu = "profile_method_cpu";
    public static final String profile_db_cpu = "profile_db_cpu";
    public static final String profile_externalcall_cpu = "profile_externalcall_cpu";
    public static final String profile_reactive_cpu = "profile_reactive_cpu";
    public static final String profile_spring_batch_cpu = "profile_spring_batch_cpu";

    /**
     * db_connection_count, db_connection_get and db_connection_close share the db_connection_
     * prefix. connection_close is a suffix of db_connection_close and of debug_connection_close,
     * yet it is its own key.
     */
    public static final String db_connection_count = "db_connection_count";
    public static final String db_connection_get = "db_connection_get";
    public static final String db_connection_close = "db_connection_close";
    public static final String connection_close = "connection_close";

    /**
     * The keys from here to naming_context_class follow the five JDBC object kinds through several
     * fixed forms. A new kind would need one new constant for each form.
     */
    public static final String enable_active_connection_trace = "enable_active_connection_trace";
    public static final String enable_jdbc_bootstrap_wrapper_factory = "enable_jdbc_bootstrap_wrapper_factory";
    public static final String debug_connection_open = "debug_connection_open";
    public static final String profile_ignore_connection = "profile_ignore_connection";
    public static final String rollback_uncommited_close = "rollback_uncommited_close";
    public static final String ignore_rollback_uncommited_error = "ignore_rollback_uncommited_error";
    /**
     * enable_jdbc_vendor_wrapper and enable_jdbc_wrapper differ only by the word vendor.
     * jdbc_vendor_wrapper_supers drops the enable_ prefix and is not an on/off key by its form.
     */
    public static final String enable_jdbc_vendor_wrapper = "enable_jdbc_vendor_wrapper";
    public static final String enable_jdbc_wrapper = "enable_jdbc_wrapper";
    public static final String jdbc_vendor_wrapper_supers = "jdbc_vendor_wrapper_supers";
    /**
     * The four enable_wrapper_ keys use kinds connection, statement, preparedstatement,
     * callablestatement, and resultset is the fifth. The same five kinds reappear in the
     * enable_..._trace, auto_..._close and check_..._unclosed forms below. For the kind
     * preparedstatement, that gives enable_wrapper_preparedstatement,
     * enable_preparedstatement_trace, auto_preparedstatement_close and
     * check_preparedstatement_unclosed.
     */
    public static final String enable_wrapper_connection = "enable_wrapper_connection";
    public static final String enable_wrapper_statement = "enable_wrapper_statement";
    public static final String enable_wrapper_preparedstatement = "enable_wrapper_preparedstatement";
    public static final String enable_wrapper_callablestatement = "enable_wrapper_callablestatement";
    public static final String enable_wrapper_resultset = "enable_wrapper_resultset";
    public static final String enable_connection_trace = "enable_connection_trace";
    public static final String enable_statement_trace = "enable_statement_trace";
    public static final String enable_preparedstatement_trace = "enable_preparedstatement_trace";
    public static final String enable_callablestatement_trace = "enable_callablestatement_trace";
    public static final String enable_resultset_trace = "enable_resultset_trace";
    /**
     * The enable_reserved_sql_ row has four entries, not five, because it has no connection entry.
     * Code that builds key text from the kind list would not find enable_reserved_sql_connection
     * here.
     */
    public static final String enable_reserved_sql_statement = "enable_reserved_sql_statement";
    public static final String enable_reserved_sql_preparedstatement = "enable_reserved_sql_preparedstatement";
    public static final String enable_reserved_sql_callablestatement = "enable_reserved_sql_callablestatement";
    public static final String enable_reserved_sql_resultset = "enable_reserved_sql_resultset";
    /**
     * The auto_..._close row covers all five kinds: connection, statement, preparedstatement,
     * callablestatement and resultset.
     */
    public static final String auto_connection_close = "auto_connection_close";
    public static final String auto_statement_close = "auto_statement_close";
    public static final String auto_preparedstatement_close = "auto_preparedstatement_close";
    public static final String auto_callablestatement_close = "auto_callablestatement_close";
    public static final String auto_resultset_close = "auto_resultset_close";
    /**
     * The check_..._unclosed row also covers all five kinds, in the same order as the
     * auto_..._close row above.
     */
    public static final String check_connection_unclosed = "check_connection_unclosed";
    public static final String check_statement_unclosed = "check_statement_unclosed";
    public static final String check_preparedstatement_unclosed = "check_preparedstatement_unclosed";
    public static final String check_callablestatement_unclosed = "check_callablestatement_unclosed";
    public static final String check_resultset_unclosed = "check_resultset_unclosed";
    /**
     * naming_context_class ends the per-kind grid. The sql_ keys that follow are singletons, not a
     * grid.
     */
    public static final String naming_context_class = "naming_context_class";
    /**
     * sql_profile_bind_param_length is one of several length keys, along with
     * profile_http_value_length and the profile_method_*_length pair below. Each is its own string
     * with no shared limit in this class.
     */
    public static final String sql_profile_bind_param_length = "sql_profile_bind_param_length";
    public static final String ignore_profile_sql = "ignore_profile_sql";
    /**
     * ignore_profile_sql_hash extends ignore_profile_sql by one word. The shorter text is a prefix
     * of the longer, so only an exact comparison separates them.
     */
    public static final String ignore_profile_sql_hash = "ignore_profile_sql_hash";
    public static final String enable_jdbc_trace_parent = "enable_jdbc_trace_parent";
    public static final String sql_query_encoding = "sql_query_encoding";
    public static final String sql_parameter_encoding = "sql_parameter_encoding";
    /**
     * enable_repeat_sql_summary and repeat_sql_summary_count form an on/off key and a count key
     * with the same stem.
     */
    public static final String enable_repeat_sql_summary = "enable_repeat_sql_summary";
    public static final String repeat_sql_summary_count = "repeat_sql_summary_count";

    /**
     * topology_http_header_key is a separate key from topology_mode declared earlier. It also
     * differs from guid_http_header_key and remote_address_header_key below, although all of them
     * end in header_key.
     */
    public static final String topology_http_header_key = "topology_http_header_key";
    public static final String enable_connection_url_trace = "enable_connection_url_trace";
    public static final String ignore_sql_exception_message = "ignore_sql_exception_message";
    public static final String enable_thread_kill_with_socket_close = "enable_thread_kill_with_socket_close";
    public static final String profile_service_name_use_first_execute = "profile_service_name_use_first_execute";
    public static final String service_append_naming_use_first_execute = "service_append_naming_use_first_execute";
    public static final String enable_non_servlet_thread_jdbc_trace = "enable_non_servlet_thread_jdbc_trace";
    /**
     * The three recursive_call keys are an upper count, an on/off flag and a size.
     * enable_recursive_call_stacktrace is a prefix of none of the others, because the size key
     * drops the enable_ prefix.
     */
    public static final String recursive_call_max_count = "recursive_call_max_count";
    public static final String enable_recursive_call_stacktrace = "enable_recursive_call_stacktrace";
    public static final String recursive_call_stacktrace_size = "recursive_call_stacktrace_size";

    // ----------------------------------------------------------
    // Datasource jmx
    // ----------------------------------------------------------
    public static final String datasource_jmx_server = "datasource_jmx_server";
    /**
     * jmx_password names a configuration key only; no credential value appears in this class. The
     * jmx_ keys and datasource_jmx_server share no common prefix.
     */
    public static final String jmx_user = "jmx_user";
    public static final String jmx_password = "jmx_password";
    public static final String jmx_host = "jmx_host";
    public static final String jmx_ip = "jmx_ip";
    public static final String jmx_port = "jmx_port";
    public static final String jmx_server_name_for_jeus = "jmx_server_name_for_jeus";
    public static final String wait_initial_time_for_jmx_server = "wait_initial_time_for_jmx_server";
    public static final String statistics_enabled_for_jboss = "statistics_enabled_for_jboss";

    /**
     * allow_url and ignore_url each come in exact, prefix and postfix forms, declared in a
     * different order for each. allow_url is a prefix of allow_url_prefix and allow_url_postfix,
     * so exact comparison is needed.
     */
    public static final String allow_url = "allow_url";
    public static final String allow_url_prefix = "allow_url_prefix";
    public static final String allow_url_postfix = "allow_url_postfix";
    public static final String ignore_url_postfix = "ignore_url_postfix";
    public static final String ignore_url = "ignore_url";
    public static final String ignore_url_prefix = "ignore_url_prefix";
    public static final String replace_url_regex = "replace_url_regex";
    public static final String ignore_url_lazy_check = "ignore_url_lazy_check";
    /**
     * ignore_user_agent_header uses the same ignore_ form as the URL keys above. It is not part of
     * the ignore_url family because its text does not start with ignore_url.
     */
    public static final String ignore_user_agent_header = "ignore_user_agent_header";
    public static final String static_collection_dump_target = "static_collection_dump_target";
    public static final String url_additional_request_keys = "url_additional_request_keys";
    public static final String db_session_sql = "db_session_sql";
    public static final String enable_multi_tier_trace = "enable_multi_tier_trace";
    /**
     * guid_http_header_key and send_guid_using_http_header both mention the header, but they are
     * separate keys. A value set under one is not visible under the other through this class.
     */
    public static final String guid_http_header_key = "guid_http_header_key";

    /**
     * The three keys here plus guid_max_length all contain the word guid, in different positions.
     */
    public static final String send_guid_using_http_header = "send_guid_using_http_header";
    public static final String enable_guid_from_txid = "enable_guid_from_txid";
    public static final String enable_guid_from_rmi = "enable_guid_from_rmi";

    /**
     * guid_max_length is declared alone. Like every key here it has no built-in bound; any range
     * check would have to come from whatever reads the value.
     */
    public static final String guid_max_length = "guid_max_length";

    /**
     * profile_http_header is a prefix of profile_http_header_all. profile_http_parameter is
     * likewise a prefix of profile_http_parameter_names, so both pairs need exact matching.
     */
    public static final String profile_http_header_all = "profile_http_header_all";
    public static final String profile_http_header = "profile_http_header";
    public static final String profile_http_parameter_names = "profile_http_parameter_names";
    public static final String profile_http_parameter = "profile_http_parameter";
    public static final String profile_http_value_length = "profile_http_value_length";

    /**
     * user_by_http_header and userid_by_http_session below use different words (user versus
     * userid), so neither text contains the other.
     */
    public static final String user_by_http_header = "user_by_http_header";


    public static final String enable_db2_additional_trace = "enable_db2_additional_trace";
    public static final String enable_db2_for_exem = "enable_db2_for_exem";

    /**
     * service_naming_by_http_header is contained, as a suffix, in
     * append_service_naming_by_http_header. The service_naming_ keys also include
     * service_naming_delimiter and service_naming_by_job_parameter declared earlier.
     */
    public static final String service_naming_by_http_header = "service_naming_by_http_header";
    public static final String append_service_naming_by_http_header = "append_service_naming_by_http_header";
    public static final String use_service_naming_by_query_string = "use_service_naming_by_query_string";
    public static final String collect_original_service_naming = "collect_original_service_naming";

    /**
     * service_naming_delimiter sits apart from the other service_naming_ keys above.
     */
    public static final String service_naming_delimiter = "service_naming_delimiter";
    public static final String userid_by_http_session = "userid_by_http_session";

    /**
     * The five enable_*_exception_event keys differ only in one word: service, method, sql,
     * externalcall or batch.
     */
    public static final String enable_service_exception_event = "enable_service_exception_event";
    public static final String enable_method_exception_event = "enable_method_exception_event";
    public static final String enable_sql_exception_event = "enable_sql_exception_event";
    public static final String enable_externalcall_exception_event = "enable_externalcall_exception_event";
    public static final String enable_batch_exception_event = "enable_batch_exception_event";
    /**
     * The three ignore_*_exception keys differ only in their middle word: http_io, socket or
     * connect. They end at the word exception, unlike the later ignore_..._exception_message keys.
     */
    public static final String ignore_http_io_exception = "ignore_http_io_exception";
    public static final String ignore_socket_exception = "ignore_socket_exception";
    public static final String ignore_connect_exception = "ignore_connect_exception";
    public static final String jennifer_front_js = "jennifer_front_js";
    public static final String enable_jennifer_front = "enable_jennifer_front";
    public static final String jennifer_front_response_url = "jennifer_front_response_url";
    public static final String enable_jennifer_front_hosting_url = "enable_jennifer_front_hosting_url";
    public static final String jennifer_front_hosting_url = "jennifer_front_hosting_url";
    public static final String jennifer_front_only = "jennifer_front_only";
    /**
     * remote_address_header_key is a prefix of remote_address_header_key_idx and
     * remote_address_header_key_delimiter. These three keys require exact string matching.
     */
    public static final String remote_address_header_key = "remote_address_header_key";
    public static final String remote_address_header_key_idx = "remote_address_header_key_idx";
    public static final String remote_address_header_key_delimiter = "remote_address_header_key_delimiter";
    /**
     * using_remote_address_for_wmonid and wmonid_cookie_domain both contain wmonid, as do the four
     * ..._for_wmonid_cookie keys below. A search on that word finds all six.
     */
    public static final String using_remote_address_for_wmonid = "using_remote_address_for_wmonid";
    public static final String wmonid_cookie_domain = "wmonid_cookie_domain";
    public static final String enable_trace_http_user_agent = "enable_trace_http_user_agent";

    /**
     * The request_ and response_set_character_encoding keys differ only in their first word.
     */
    public static final String request_set_character_encoding = "request_set_character_encoding";
    public static final String response_set_character_encoding = "response_set_character_encoding";

    /**
     * ignore_url_post_request_parsing_prefix starts with ignore_url, so a prefix search on that
     * text returns it together with the three ignore_url keys above.
     */
    public static final String ignore_url_post_request_parsing_prefix = "ignore_url_post_request_parsing_prefix";
    public static final String http_post_request_tracking_list = "http_post_request_tracking_list";
    public static final String ignore_sql_trace_service = "ignore_sql_trace_service";

    /**
     * The three request_reject_ keys (type, redirect_url, message) follow the same pattern as the
     * repetitive_call_reject_ keys further down.
     */
    public static final String request_reject_type = "request_reject_type";
    public static final String request_reject_redirect_url = "request_reject_redirect_url";
    public static final String request_reject_message = "request_reject_message";
    public static final String enable_reject_log = "enable_reject_log";

    /**
     * include_query_string_in_reject_log extends the words of enable_reject_log but does not share
     * its prefix.
     */
    public static final String include_query_string_in_reject_log = "include_query_string_in_reject_log";



    /**
     * The four wmonid cookie keys share the ending for_wmonid_cookie and differ in their first
     * words.
     */
    public static final String enable_http_only_for_wmonid_cookie = "enable_http_only_for_wmonid_cookie";
    public static final String enable_secure_for_wmonid_cookie = "enable_secure_for_wmonid_cookie";
    public static final String expire_date_for_wmonid_cookie = "expire_date_for_wmonid_cookie";
    public static final String append_attribute_for_wmonid_cookie = "append_attribute_for_wmonid_cookie";

    // mobile device monitoring
    public static final String enable_mobile_monitoring = "enable_mobile_monitoring";
    /**
     * The outgoing and incoming keys differ only in that one word and share the mobile_monitoring_
     * stem with enable_mobile_monitoring.
     */
    public static final String mobile_monitoring_outgoing_key = "mobile_monitoring_outgoing_key";
    public static final String mobile_monitoring_incoming_key = "mobile_monitoring_incoming_key";

    /**
     * object_leak_checker_open and _close are the same pair of words as the parsed_ pair on the
     * next lines, with parsed_ added in front.
     */
    public static final String object_leak_checker_open = "object_leak_checker_open";
    public static final String object_leak_checker_close = "object_leak_checker_close";

    /**
     * The parsed_ variants contain the unprefixed keys as suffixes, not prefixes. An exact
     * comparison keeps all four distinct.
     */
    public static final String parsed_object_leak_checker_open = "parsed_object_leak_checker_open";
    public static final String parsed_object_leak_checker_close = "parsed_object_leak_checker_close";

    /**
     * debug_vendor_wrapper and vendor_wrapper_test_sql share the words vendor_wrapper, which also
     * appear in enable_jdbc_vendor_wrapper and jdbc_vendor_wrapper_supers declared earlier.
     */
    public static final String debug_vendor_wrapper = "debug_vendor_wrapper";
    public static final String vendor_wrapper_test_sql = "vendor_wrapper_test_sql";

    /**
     * parsed_sql_cache_count is a separate key from the enable_parse_sql keys below. Its text
     * starts with parsed, not parse_.
     */
    public static final String parsed_sql_cache_count = "parsed_sql_cache_count";

    /**
     * enable_parse_sql is a prefix of enable_parse_sql_tablename and enable_parse_sql_with_key.
     */
    public static final String enable_parse_sql = "enable_parse_sql";
    public static final String remove_sql_comment = "remove_sql_comment";
    public static final String enable_parse_sql_tablename = "enable_parse_sql_tablename";
    public static final String enable_parse_sql_with_key = "enable_parse_sql_with_key";
    public static final String use_callablestatement_parameter_name = "use_callablestatement_parameter_name";
    public static final String disable_sqltype_parameter = "disable_sqltype_parameter";
    /**
     * max_size_to_parameter and min_sql_time_to_collect_parameter both end in parameter.
     * min_sql_time_to_collect, two lines down, is a prefix of the second one.
     */
    public static final String max_size_to_parameter = "max_size_to_parameter";
    public static final String min_sql_time_to_collect_parameter = "min_sql_time_to_collect_parameter";

    /**
     * min_sql_time_to_collect and min_sql_fetch_time_to_collect differ by the word fetch inserted
     * in the middle.
     */
    public static final String min_sql_time_to_collect = "min_sql_time_to_collect";

    /**
     * collect_db_open_close_message and collect_db_transaction_message below share the collect_db_
     * prefix and the _message ending.
     */
    public static final String min_sql_fetch_time_to_collect = "min_sql_fetch_time_to_collect";
    public static final String collect_db_open_close_message = "collect_db_open_close_message";

    /**
     * The collect_sql_ keys here cover fetch count, fetch time, inline parameter and bound
     * parameter. collect_sql_fetch_count_unconditional is the only one with a trailing qualifier.
     */
    public static final String collect_db_transaction_message = "collect_db_transaction_message";
    public static final String collect_sql_fetch_count_unconditional = "collect_sql_fetch_count_unconditional";
    public static final String collect_sql_fetch_time = "collect_sql_fetch_time";
    public static final String collect_sql_inline_parameter = "collect_sql_inline_parameter";
    public static final String collect_sql_bound_parameter = "collect_sql_bound_parameter";

    /**
     * The _fullstack_trace and _leak_trace rows each cover three kinds (connection, statement,
     * resultset), unlike the five-kind rows above. For example, enable_statement_leak_trace exists
     * but enable_preparedstatement_leak_trace does not.
     */
    public static final String enable_connection_fullstack_trace = "enable_connection_fullstack_trace";
    public static final String enable_statement_fullstack_trace = "enable_statement_fullstack_trace";
    public static final String enable_resultset_fullstack_trace= "enable_resultset_fullstack_trace";

    /**
     * Missing spaces before the equals sign in these rows do not affect the values, which still
     * equal the field names.
     */
    public static final String enable_connection_leak_trace = "enable_connection_leak_trace";
    public static final String enable_statement_leak_trace = "enable_statement_leak_trace";
    public static final String enable_resultset_leak_trace= "enable_resultset_leak_trace";
    /**
     * each_send_for_leak_object follows the three leak keys but does not share their enable_
     * prefix.
     */
    public static final String each_send_for_leak_object= "each_send_for_leak_object";

    /**
     * sql_fetch_warning_count is a separate key from the min_sql_fetch_time_to_collect and
     * collect_sql_fetch_ keys above.
     */
    public static final String sql_fetch_warning_count = "sql_fetch_warning_count";
    public static final String get_instance_name_through_query = "get_instance_name_through_query";
    public static final String enable_loupeon_oracle = "enable_loupeon_oracle";
    public static final String enable_loupeon_db2 = "enable_loupeon_db2";

    public static final String enable_sherpa_oracle = "enable_sherpa_oracle";
    public static final String enable_sherpa_tibero = "enable_sherpa_tibero";
    public static final String enable_sherpa_mssql= "enable_sherpa_mssql";


    public static final String _use_module_for_sherpa = "_use_module_for_sherpa";
    public static final String sql_elapsed_time_for_sherpa = "sql_elapsed_time_for_sherpa";
    public static final String enable_profile_guid_for_sherpa = "enable_profile_guid_for_sherpa";

    public static final String enable_sap = "enable_sap";
    public static final String enable_klugeye = "enable_klugeye";

    /**
     * The two keys here differ only in their last word, elapsed_time versus length.
     */
    public static final String mongodb_collect_object_base_elapsed_time = "mongodb_collect_object_base_elapsed_time";
    public static final String mongodb_collect_object_base_length = "mongodb_collect_object_base_length";

    /**
     * profile_method_parameter_value_length and profile_method_return_value_length differ only in
     * parameter versus return. The profile_method_param_extract_array pair below abbreviates
     * parameter to param, so the two pairs must be spelled as written.
     */
    public static final String profile_method_parameter_value_length = "profile_method_parameter_value_length";
    public static final String profile_method_return_value_length = "profile_method_return_value_length";

    /**
     * Each auto_kill feature comes as an enable_ key followed by its limit key: a timeout for
     * long_running and a threshold for cpu_consuming.
     */
    public static final String enable_long_running_thread_auto_kill = "enable_long_running_thread_auto_kill";
    public static final String long_running_thread_auto_kill_timeout = "long_running_thread_auto_kill_timeout";

    /**
     * cpu_consuming_thread_auto_kill_threshold has no unit or range fixed in this class.
     */
    public static final String enable_cpu_consuming_thread_auto_kill = "enable_cpu_consuming_thread_auto_kill";
    public static final String cpu_consuming_thread_auto_kill_threshold = "cpu_consuming_thread_auto_kill_threshold";

    /**
     * long_running_active_service_auto_close_timeout shares its long_running_ opening with the
     * auto_kill timeout above but is a different key.
     */
    public static final String long_running_active_service_auto_close_timeout = "long_running_active_service_auto_close_timeout";

    /**
     * send_transaction_in_application_thread and send_transaction_name_on_active_service, declared
     * later, share only their send_transaction_ opening.
     */
    public static final String send_transaction_in_application_thread = "send_transaction_in_application_thread";

    /**
     * _use_profile_stack_for_file keeps its underscore, while ignore_profile_for_file_extension on
     * the next line has none. Both must be used exactly as written.
     */
    public static final String _use_profile_stack_for_file = "_use_profile_stack_for_file";
    public static final String ignore_profile_for_file_extension = "ignore_profile_for_file_extension";

    /**
     * The ten repetitive_call keys run from here through the check_only_same_url_call key. The
     * reject_message, reject_redirect_url and reject_type trio mirrors the request_reject_ keys
     * above.
     */
    public static final String enable_repetitive_call_observation = "enable_repetitive_call_observation";
    public static final String repetitive_call_limit_count = "repetitive_call_limit_count";
    public static final String repetitive_call_check_second_time = "repetitive_call_check_second_time";
    public static final String repetitive_call_allowed_ip_address = "repetitive_call_allowed_ip_address";
    public static final String repetitive_call_blocked_ip_address = "repetitive_call_blocked_ip_address";
    public static final String repetitive_call_reject_message = "repetitive_call_reject_message";
    public static final String repetitive_call_reject_redirect_url = "repetitive_call_reject_redirect_url";
    public static final String repetitive_call_reject_type  = "repetitive_call_reject_type";
    public static final String repetitive_call_check_only_transaction_without_wmonid = "repetitive_call_check_only_transaction_without_wmonid";
    public static final String repetitive_call_check_only_same_url_call = "repetitive_call_check_only_same_url_call";


    /**
     * _use_context_class_loader_for_thread is underscore-prefixed. profile_method_class on the
     * next line is a prefix of none of the other profile_method_ keys, which continue with
     * different words.
     */
    public static final String _use_context_class_loader_for_thread = "_use_context_class_loader_for_thread";
    public static final String profile_method_class = "profile_method_class";

    /**
     * The param and return extract_array keys form a pair that differs in one word.
     */
    public static final String profile_method_param_extract_array = "profile_method_param_extract_array";
    public static final String profile_method_return_extract_array = "profile_method_return_extract_array";

    /**
     * enable_auto_stack_trace, auto_stack_trace_interval and
     * wait_initial_time_millis_auto_stack_trace share the words auto_stack_trace in different
     * positions. Only the first two start with related text.
     */
    public static final String enable_auto_stack_trace  = "enable_auto_stack_trace";

    public static final String auto_stack_trace_interval  = "auto_stack_trace_interval";
    public static final String wait_initial_time_millis_auto_stack_trace = "wait_initial_time_millis_auto_stack_trace";

    /**
     * The eight adapter_ keys each add one word after the prefix. adapter_service is a prefix of
     * adapter_service_name, so exact matching is needed.
     */
    public static final String adapter_http_service = "adapter_http_service";
    public static final String adapter_service = "adapter_service";
    public static final String adapter_externalcall = "adapter_externalcall";
    public static final String adapter_guid = "adapter_guid";
    public static final String adapter_method = "adapter_method";
    public static final String adapter_service_name = "adapter_service_name";
    public static final String adapter_user = "adapter_user";
    public static final String adapter_custom_method = "adapter_custom_method";

    /**
     * dump_active_service is a prefix of the four dump_active_service_ keys in this block.
     * dump_snapshoot_interval and dump_trigger_interval only share the dump_ prefix.
     */
    public static final String dump_active_service = "dump_active_service";
    public static final String dump_active_service_max_age = "dump_active_service_max_age";
    public static final String dump_snapshoot_interval = "dump_snapshoot_interval";
    public static final String dump_trigger_interval = "dump_trigger_interval";
    public static final String dump_active_service_over_count = "dump_active_service_over_count";
    public static final String dump_active_service_elapsed_time = "dump_active_service_elapsed_time";
    public static final String dump_active_service_enable_sql_parameter = "dump_active_service_enable_sql_parameter";
    /**
     * front_end_measure_origin_sender is a single key unrelated by text to the dump_ keys around
     * it.
     */
    public static final String front_end_measure_origin_sender = "front_end_measure_origin_sender";
    /**
     * lazy_profile is a prefix of lazy_profile_time and lazy_profile_initialized.
     * lazy_trace_thread shares only the word lazy.
     */
    public static final String lazy_profile = "lazy_profile";
    public static final String lazy_profile_time = "lazy_profile_time";
    public static final String lazy_profile_initialized = "lazy_profile_initialized";
    public static final String lazy_trace_thread = "lazy_trace_thread";

    /**
     * profile_service_ntype, profile_custom_pattern and profile_method_pattern share the profile_
     * prefix with many earlier keys. A prefix search on profile_ returns far more than this block.
     */
    public static final String profile_service_ntype = "profile_service_ntype";
    public static final String profile_custom_pattern = "profile_custom_pattern";
    public static final String profile_method_pattern = "profile_method_pattern";
    /**
     * collect_cics is a suffix of test_collect_cics, not a prefix of it.
     */
    public static final String collect_cics = "collect_cics";
    public static final String test_collect_cics = "test_collect_cics";
    /**
     * _delay_thread_creation_time and _use_preload_for_runtime keep their leading underscores.
     * _use_preload_for_runtime differs from _use_preload_for_base near the top only in its last
     * word.
     */
    public static final String _delay_thread_creation_time = "_delay_thread_creation_time";
    public static final String _use_preload_for_runtime = "_use_preload_for_runtime";
    public static final String send_transaction_name_on_active_service = "send_transaction_name_on_active_service";

    /**
     * enable_async_servlet and enable_async_executor share enable_async_. lettuce_args_length
     * between them is an unrelated length key.
     */
    public static final String enable_reactor = "enable_reactor";
    public static final String enable_async_servlet = "enable_async_servlet";
    public static final String lettuce_args_length = "lettuce_args_length";
    public static final String enable_async_executor = "enable_async_executor";
    /**
     * profile_buffer_size, collect_profile_base_on_transaction_time,
     * collect_profile_start_nanotime and use_profile_random_index all contain profile but start
     * with different words.
     */
    public static final String profile_buffer_size = "profile_buffer_size";
    public static final String collect_profile_base_on_transaction_time = "collect_profile_base_on_transaction_time";
    public static final String collect_profile_start_nanotime = "collect_profile_start_nanotime";
    public static final String use_profile_random_index = "use_profile_random_index";
    public static final String auto_stack_trace_collect_non_transaction = "auto_stack_trace_collect_non_transaction";
    public static final String debug_auto_stack_trace = "debug_auto_stack_trace";

    /**
     * The four _statistic_max_count keys differ only in their first word: application, sql,
     * external_call or error. external_call uses an underscore, unlike externalcall in the
     * exception-event keys.
     */
    public static final String collect_statistic_on_agent = "collect_statistic_on_agent";
    public static final String application_statistic_max_count = "application_statistic_max_count";
    public static final String sql_statistic_max_count = "sql_statistic_max_count";
    public static final String external_call_statistic_max_count = "external_call_statistic_max_count";
    public static final String error_statistic_max_count = "error_statistic_max_count";

    /**
     * use_profile_socket_in_sql is a single key whose text matches none of the socket_ or
     * trace_socket keys earlier.
     */
    public static final String use_profile_socket_in_sql = "use_profile_socket_in_sql";
    /**
     * hostname is a prefix of hostname_from_env two lines below, so only an exact comparison
     * separates them.
     */
    public static final String dot_file = "dot_file";
    public static final String hostname = "hostname";

    /**
     * The ignore_..._exception_message keys here end in message, which separates them from the
     * three ignore_*_exception keys declared earlier.
     */
    public static final String hostname_from_env = "hostname_from_env";
    public static final String ignore_externalcall_exception_message = "ignore_externalcall_exception_message";
    public static final String ignore_service_exception_message = "ignore_service_exception_message";
    /**
     * enable_opentelemetry and the three otel_ keys share no common prefix. The
     * otel_instrumentation_methods_ pair differs only in parameter versus return.
     */
    public static final String enable_opentelemetry = "enable_opentelemetry";
    public static final String otel_service_name_source = "otel_service_name_source";
    public static final String enable_reserved_service = "enable_reserved_service";
    public static final String enable_jboss_modules_system_pkgs = "enable_jboss_modules_system_pkgs";
    public static final String otel_instrumentation_methods_parameter_include = "otel_instrumentation_methods_parameter_include";
    public static final String otel_instrumentation_methods_return_include = "otel_instrumentation_methods_return_include";

    /**
     * Protected rather than private, so any subclass can extend this class and reach the constants
     * through its own name. Code outside the package and outside subclasses cannot create an
     * instance with new. The class has no instance fields, so an instance would carry nothing.
     */
    protected AgentBaseConfigDef() {
    }

    /**
     * Runs once during class initialization, after every key above already holds its value because
     * all of them are compile-time constants. The class literal names this class directly, so a
     * subclass's own fields are not part of this call's input. final fixes only the reference; it
     * does not say whether the returned object can change.
     */
    public final static FieldNameVector names = FieldNameVector.toMap(AgentBaseConfigDef.class, false, true);
}
