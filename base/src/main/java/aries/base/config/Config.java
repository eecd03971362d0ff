/*
 * Holds configuration as public static fields that other code reads directly. Each field starts
 * from its initializer, and init() then overwrites it with the value ConfigCache returns for a key
 * spelled exactly like the field's name. Reads made before init() runs see the initializer values.
 * Reads made afterwards see what the cache held at the moment init() ran, and calling init() again
 * repeats the whole pass. Several collection fields start as the very objects held by
 * AgentBaseConfigValueDef. Four fields are never touched by init(), so they keep their initializer
 * values across every call.
 */
package aries.base.config;

import aries.util.StringKeyHashtable;
import aries.util.StringSet;

import java.util.List;

public class Config {
	/**
	 * The private constructor leaves no way to build an instance from outside. All state therefore
	 * lives in the static fields, shared by every caller that sees this class.
	 */
	private Config() {
	}

	/**
	 * Each boolean and number here is only what callers see until init() runs. Its initializer is
	 * not handed to ConfigCache for this key, so after init() the field holds exactly what
	 * getBoolean returned.
	 */
	public static boolean enable = true;
	public static boolean verbose_class = false;
	public static boolean socket_dump = false;
	public static boolean socket_read_dump = false;
	public static boolean socket_write_dump = false;
	public static boolean collect_profile_start_nanotime = false;

	/**
	 * These two flags come from different getter forms in init(). The first is read with the key
	 * alone. The second passes false as an extra argument, matching its initializer.
	 */
	public static boolean _use_default_super_class = false;
	public static boolean _asm_default_common_super_class = false;

	/**
	 * init() passes true alongside the key for this flag, the same value the initializer sets.
	 */
	public static boolean _asm_common_super_class_redefine = true;

	/**
	 * This holds the same StringSet object as the AgentBaseConfigValueDef field, not a copy, so
	 * anything added through either name before init() shows in both. init() then assigns whatever
	 * getStringSet returns, passing that same object as the second argument and true as a third.
	 */
	public static StringSet _ignore_asm_common_super_class = AgentBaseConfigValueDef._ignore_asm_common_super_class;

	public static StringSet _asm_common_super_class = AgentBaseConfigValueDef._asm_common_super_class;

	/**
	 * Both sets begin as the AgentBaseConfigValueDef objects themselves. init() reads them with
	 * the two-argument getStringSet, without the trailing true used for the two common-super-class
	 * sets above.
	 */
	public static StringSet _allow_bci_class = AgentBaseConfigValueDef._allow_bci_class;
	public static StringSet _ignore_bci_pattern = AgentBaseConfigValueDef._ignore_bci_pattern;

	public static boolean _ignore_anonymous_class = true;

	/**
	 * 1024 * 1024 is 1,048,576. init() replaces it with getInt("bci_class_max_size") without
	 * passing this number.
	 */
	public static int bci_class_max_size = 1024 * 1024;

	public static int bci_method_min_size = 0;

	/**
	 * The initial range is 0 to 48000. Both bounds are reread by init() through getInt with the
	 * key alone.
	 */
	public static int bci_method_max_size = 48000;

	public static boolean lazy_profile = false;
	public static boolean lazy_profile_initialized = false;

	public static boolean _use_fast_pointcut_for_performance = false;

	public static boolean enable_deploy_event_trace = true;

	public static boolean enable_resource_modification = true;

	/**
	 * This is a long, so init() reads it with getLong. There it passes 0 explicitly, which equals
	 * the initializer.
	 */
	public static long _delay_thread_creation_time = 0;

	public static boolean enable_mongodb_connection_trace = true;
	public static boolean enable_mongodb_trace = true;

	public static boolean enable_sql_pointcut = true;

	public static StringSet naming_context_class = AgentBaseConfigValueDef.naming_context_class;
	/**
	 * The boolean is copied from AgentBaseConfigValueDef at class initialization. A later change
	 * to that field does not reach this one. init() passes the def field's value as it stands at
	 * that call as the second argument.
	 */
	public static boolean enable_datasource_trace = AgentBaseConfigValueDef.enable_datasource_trace;

	/**
	 * Both lists are the same List objects AgentBaseConfigValueDef holds. init() never reassigns
	 * them, so they remain those shared objects however often init() runs.
	 */
	public static List<PLCObject> high_priority_url_for_plc_group = AgentBaseConfigValueDef.high_priority_url_for_plc_group;
	public static List<PLCObject> low_priority_url_for_plc_group = AgentBaseConfigValueDef.low_priority_url_for_plc_group;

	/**
	 * A table is created once when the class initializes, with arguments 1 and 1.0f. init() does
	 * not replace it, so entries placed in it stay through repeated init() calls.
	 */
	public static StringKeyHashtable db_session_sql = new StringKeyHashtable(1, 1.0f);

	/**
	 * init() does not read this field. It stays 0 unless other code assigns it.
	 */
	public static int request_reject_type = 0;

	/**
	 * This long field goes through getLong with the key alone. The int fields below go through
	 * getInt in the same way.
	 */
	public static long collect_profile_base_on_transaction_time = 0;

	public static boolean collect_statistic_on_agent = false;

	/**
	 * All four statistic limits start at 10000. Each is reread by its own getInt call, so they can
	 * end up different after init().
	 */
	public static int application_statistic_max_count = 10000;

	public static int sql_statistic_max_count = 10000;

	public static int external_call_statistic_max_count = 10000;

	public static int error_statistic_max_count = 10000;

	public static boolean profile_transaction_cpu = true;

	public static boolean profile_method_cpu = false;

	public static boolean profile_externalcall_cpu = true;

	public static boolean profile_db_cpu = true;

	public static boolean enable_repeat_sql_summary = false;

	/**
	 * The count of 100 is used only until init(). The matching enable flag above is read
	 * separately and is not consulted here.
	 */
	public static int repeat_sql_summary_count = 100;

	public static boolean collect_sql_inline_parameter = true;

	public static boolean collect_sql_bound_parameter = true;

	/**
	 * The "UTF-8" initializer is not passed to ConfigCache. After init() the field holds whatever
	 * getValue("sql_query_encoding") returns.
	 */
	public static String sql_query_encoding = "UTF-8";

	public static boolean collect_db_transaction_message = true;

	public static boolean enable_connection_fullstack_trace = false;

	public static boolean collect_db_open_close_message = true;

	public static boolean enable_connection_leak_trace = true;

	public static boolean use_callablestatement_parameter_name = false;

	public static boolean collect_original_service_naming = false;

	public static boolean include_query_string_in_reject_log = true;

	public static boolean enable_reject_log = true;

	public static boolean enable_mobile_monitoring = false;

	public static String mobile_monitoring_incoming_key = "JENNIFER";

	public static boolean send_transaction_name_on_active_service = false;

	public static boolean test_collect_cics = false;

	public static boolean collect_cics = false;

	/**
	 * The empty string is only the starting value. init() overwrites it with getValue and the key
	 * alone.
	 */
	public static String response_set_character_encoding = "";

	public static String request_reject_message = "Workload is so high. Please, try again later!";

	public static String request_reject_redirect_url = "/error.html";

	/**
	 * The initializer is -1. init() stores the getInt result without comparing it against this
	 * number.
	 */
	public static int limit_number_of_active_service = -1;

	public static int parsed_sql_cache_count = 10000;

	public static boolean enable_parse_sql = true;

	public static boolean enable_parse_sql_tablename = false;

	public static boolean enable_parse_sql_with_key = false;

	public static boolean remove_sql_comment = false;

	public static boolean enable_sql_trace = true;

	/**
	 * Both time thresholds start at 0 and are reread independently by getInt.
	 */
	public static int min_sql_time_to_collect = 0;

	public static int min_sql_fetch_time_to_collect = 0;

	public static int max_size_to_parameter = 1000;

	public static boolean _dev_log = false;

	public static boolean _debug_profile = false;

	public static boolean _debug_agent_text = false;

	public static int logging_output_period = 60;

	public static boolean enable_reactor = false;

	public static boolean use_profile_random_index = false;

	public static boolean enable_auto_profile = false;

	/**
	 * This long goes through getLong in init(). The int threshold two fields below goes through
	 * getInt.
	 */
	public static long auto_profile_method_ignore_elapsed_time = 0;

	public static int min_sql_time_to_collect_parameter = 0;

	public static boolean debug_vendor_wrapper = false;

	public static boolean enable_jdbc_wrapper = false;

	public static boolean enable_jdbc_vendor_wrapper = false;

	/**
	 * The five wrapper flags start true, and the two jdbc wrapper flags just above start false.
	 * init() rereads all seven separately, so no grouping among them survives init().
	 */
	public static boolean enable_wrapper_connection = true;

	public static boolean enable_wrapper_statement = true;

	public static boolean enable_wrapper_preparedstatement = true;

	public static boolean enable_wrapper_callablestatement = true;

	public static boolean enable_wrapper_resultset = true;

	public static boolean enable_connection_trace = true;

	public static boolean enable_statement_trace = true;

	public static boolean enable_preparedstatement_trace = true;

	public static boolean enable_callablestatement_trace = true;

	public static boolean enable_resultset_trace = true;

	public static boolean enable_resultset_leak_trace = false;

	public static boolean enable_resultset_fullstack_trace = false;

	public static boolean enable_reserved_sql_statement = false;

	public static boolean enable_reserved_sql_preparedstatement = false;

	public static boolean enable_reserved_sql_callablestatement = false;

	public static boolean enable_reserved_sql_resultset = false;

	public static boolean enable_connection_url_trace = false;

	public static boolean rollback_uncommited_close = false;

	public static boolean ignore_rollback_uncommited_error = false;

	public static boolean profile_ignore_connection = false;

	/**
	 * The five auto-close flags start false and the five unclosed checks below start true. Each of
	 * the ten is read under its own key.
	 */
	public static boolean auto_connection_close = false;

	public static boolean auto_statement_close = false;

	public static boolean auto_preparedstatement_close = false;

	public static boolean auto_callablestatement_close = false;

	public static boolean auto_resultset_close = false;

	public static boolean check_connection_unclosed = true;

	public static boolean check_statement_unclosed = true;

	public static boolean check_preparedstatement_unclosed = true;

	public static boolean check_callablestatement_unclosed = true;

	public static boolean check_resultset_unclosed = true;

	public static boolean enable_jdbc_trace_parent = false;

	public static boolean enable_active_connection_trace = false;

	public static boolean enable_loupeon_oracle = false;

	public static boolean enable_loupeon_db2 = false;

	public static boolean enable_db2_additional_trace = false;

	public static boolean enable_db2_for_exem = false;

	public static boolean enable_sherpa_oracle = false;

	public static boolean enable_sherpa_tibero = false;

	public static boolean enable_sherpa_mssql = false;

	public static boolean _use_module_for_sherpa = false;

	/**
	 * This long starts at 1000 and is reread by getLong("sql_elapsed_time_for_sherpa") with no
	 * default argument.
	 */
	public static long sql_elapsed_time_for_sherpa = 1000;

	public static boolean enable_sql_exception_event = true;

	public static boolean collect_sql_fetch_count_unconditional = false;

	public static boolean collect_sql_fetch_time = true;

	public static boolean enable_statement_leak_trace = false;

	public static boolean enable_statement_fullstack_trace = false;

	/**
	 * The initializer of 10000 is replaced by getInt in init().
	 */
	public static int sql_fetch_warning_count = 10000;

	public static boolean use_service_naming_by_query_string = false;

	/**
	 * Two size limits begin at 1000 and 0. init() reads each as an int under its own key.
	 */
	public static int profile_max_size = 1000;

	public static int all_profile_max_size = 0;

	/**
	 * The four capacity counts start at 30000, 20000, 10000 and 30000 and are reread as ints in
	 * this order.
	 */
	public static int max_number_of_method = 30000;

	public static int max_number_of_text = 20000;

	public static int max_number_of_sql = 10000;

	public static int max_number_of_stack = 30000;

	public static boolean jennifer_front_only = false;

	public static boolean enable_jennifer_front = false;

	/**
	 * This starts as the AgentBaseConfigValueDef set itself. init() calls
	 * getStringSet("allow_url") with only the key, unlike the BCI sets above, so the def object is
	 * not passed along for this key.
	 */
	public static StringSet allow_url = AgentBaseConfigValueDef.allow_url;
	/**
	 * Each array field shares its array object with AgentBaseConfigValueDef, so an element written
	 * through one name is seen through the other. init() then assigns whatever getValues returns.
	 */
	public static String[] allow_url_prefix = AgentBaseConfigValueDef.allow_url_prefix;
	public static String[] allow_url_postfix = AgentBaseConfigValueDef.allow_url_postfix;

	public static boolean ignore_url_lazy_check = false;

	/**
	 * This follows the same pattern as allow_url. It shares the def set at first, then takes a
	 * one-argument getStringSet result in init().
	 */
	public static StringSet ignore_url = AgentBaseConfigValueDef.ignore_url;
	public static String[] ignore_url_prefix = AgentBaseConfigValueDef.ignore_url_prefix;
	public static String[] ignore_url_postfix = AgentBaseConfigValueDef.ignore_url_postfix;


	/**
	 * This shares the def array until init() assigns the getValues result for
	 * "ignore_user_agent_header".
	 */
	public static String[] ignore_user_agent_header = AgentBaseConfigValueDef.ignore_user_agent_header;

	public static boolean enable_guid_from_txid = false;

	public static boolean trace_rmi = false;

	public static boolean enable_guid_from_rmi = false;

	public static boolean enable_async_servlet = false;

	public static boolean topology_mode = true;

	public static String topology_http_header_key = "X-J_HTTP_TUID_";

	public static String request_set_character_encoding = "";

	public static boolean using_remote_address_for_wmonid = false;

	/**
	 * This begins as the def array. init() reads it with getValues, and reads the delimiter and
	 * index below with getValue and getInt.
	 */
	public static String[] remote_address_header_key = AgentBaseConfigValueDef.remote_address_header_key;

	public static String user_by_http_header = "";

	public static String remote_address_header_key_delimiter = ",";

	/**
	 * The index starts at 0 and is reread by getInt. No range check is applied to it here.
	 */
	public static int remote_address_header_key_idx = 0;

	public static String wmonid_cookie_domain = "";

	/**
	 * The initial value is 365, replaced by getInt in init() without passing this number.
	 */
	public static int expire_date_for_wmonid_cookie = 365;

	public static String append_attribute_for_wmonid_cookie = "";

	public static boolean enable_secure_for_wmonid_cookie = false;

	public static boolean enable_http_only_for_wmonid_cookie = false;

	public static boolean enable_multi_tier_trace = true;

	public static String guid_http_header_key = "_J_GUID_";

	public static boolean enable_service_exception_event = true;

	/**
	 * init() reassigns every field it covers in one pass. Each getter is chosen by the field's
	 * type: getBoolean, getInt and getLong for primitives, getValue for String, getValues for
	 * String[], getStringSet for sets. Only some calls pass a second argument. For the rest, the
	 * field's initializer plays no part in what gets stored. No lock is taken, so a thread reading
	 * during the pass can find some fields already updated and others not yet.
	 */
	public static void init() {
		enable = ConfigCache.getBoolean("enable");
		verbose_class = ConfigCache.getBoolean("verbose_class");
		socket_dump = ConfigCache.getBoolean("socket_dump");
		socket_read_dump = ConfigCache.getBoolean("socket_read_dump");
		socket_write_dump = ConfigCache.getBoolean("socket_write_dump");
		collect_profile_start_nanotime = ConfigCache.getBoolean("collect_profile_start_nanotime");
		_use_default_super_class = ConfigCache.getBoolean("_use_default_super_class");
		// false is passed explicitly, and the previous line uses the key-only getBoolean. The two
		// flags therefore reach ConfigCache through different overloads.
		_asm_default_common_super_class = ConfigCache.getBoolean("_asm_default_common_super_class", false);
		_asm_common_super_class_redefine = ConfigCache.getBoolean("_asm_common_super_class_redefine", true);
		// These two calls are the only ones in init() that pass a third argument, true. Both pass
		// their AgentBaseConfigValueDef set as the second argument.
		_ignore_asm_common_super_class = ConfigCache.getStringSet("_ignore_asm_common_super_class", AgentBaseConfigValueDef._ignore_asm_common_super_class, true);
		_asm_common_super_class = ConfigCache.getStringSet("_asm_common_super_class", AgentBaseConfigValueDef._asm_common_super_class, true);
		_allow_bci_class = ConfigCache.getStringSet("_allow_bci_class", AgentBaseConfigValueDef._allow_bci_class);
		_ignore_bci_pattern = ConfigCache.getStringSet("_ignore_bci_pattern", AgentBaseConfigValueDef._ignore_bci_pattern);
		_ignore_anonymous_class = ConfigCache.getBoolean("_ignore_anonymous_class", true);
		enable_deploy_event_trace = ConfigCache.getBoolean("enable_deploy_event_trace", true);
		enable_resource_modification = ConfigCache.getBoolean("enable_resource_modification", true);
		_delay_thread_creation_time = ConfigCache.getLong("_delay_thread_creation_time", 0);
		enable_mongodb_connection_trace = ConfigCache.getBoolean("enable_mongodb_connection_trace", true);
		enable_mongodb_trace = ConfigCache.getBoolean("enable_mongodb_trace", true);
		enable_sql_pointcut = ConfigCache.getBoolean("enable_sql_pointcut", true);
		naming_context_class = ConfigCache.getStringSet("naming_context_class", AgentBaseConfigValueDef.naming_context_class);
		// The second argument is the def field's current value, read at this call rather than at
		// class initialization.
		enable_datasource_trace = ConfigCache.getBoolean("enable_datasource_trace", AgentBaseConfigValueDef.enable_datasource_trace);
		// From here on, most calls pass only the key. The explicit-default forms are confined to
		// the earlier block.
		bci_class_max_size = ConfigCache.getInt("bci_class_max_size");
		bci_method_min_size = ConfigCache.getInt("bci_method_min_size");
		bci_method_max_size = ConfigCache.getInt("bci_method_max_size");
		lazy_profile = ConfigCache.getBoolean("lazy_profile");
		lazy_profile_initialized = ConfigCache.getBoolean("lazy_profile_initialized");
		_use_fast_pointcut_for_performance = ConfigCache.getBoolean("_use_fast_pointcut_for_performance");
		collect_profile_base_on_transaction_time = ConfigCache.getLong("collect_profile_base_on_transaction_time");
		collect_statistic_on_agent = ConfigCache.getBoolean("collect_statistic_on_agent");
		application_statistic_max_count = ConfigCache.getInt("application_statistic_max_count");
		sql_statistic_max_count = ConfigCache.getInt("sql_statistic_max_count");
		external_call_statistic_max_count = ConfigCache.getInt("external_call_statistic_max_count");
		error_statistic_max_count = ConfigCache.getInt("error_statistic_max_count");
		profile_transaction_cpu = ConfigCache.getBoolean("profile_transaction_cpu");
		profile_method_cpu = ConfigCache.getBoolean("profile_method_cpu");
		profile_externalcall_cpu = ConfigCache.getBoolean("profile_externalcall_cpu");
		profile_db_cpu = ConfigCache.getBoolean("profile_db_cpu");
		enable_repeat_sql_summary = ConfigCache.getBoolean("enable_repeat_sql_summary");
		repeat_sql_summary_count = ConfigCache.getInt("repeat_sql_summary_count");
		collect_sql_inline_parameter = ConfigCache.getBoolean("collect_sql_inline_parameter");
		collect_sql_bound_parameter = ConfigCache.getBoolean("collect_sql_bound_parameter");
		// The returned String is stored as is. No check against the "UTF-8" initializer is made
		// here.
		sql_query_encoding = ConfigCache.getValue("sql_query_encoding");
		collect_db_transaction_message = ConfigCache.getBoolean("collect_db_transaction_message");
		enable_connection_fullstack_trace = ConfigCache.getBoolean("enable_connection_fullstack_trace");
		collect_db_open_close_message = ConfigCache.getBoolean("collect_db_open_close_message");
		enable_connection_leak_trace = ConfigCache.getBoolean("enable_connection_leak_trace");
		use_callablestatement_parameter_name = ConfigCache.getBoolean("use_callablestatement_parameter_name");
		collect_original_service_naming = ConfigCache.getBoolean("collect_original_service_naming");
		include_query_string_in_reject_log = ConfigCache.getBoolean("include_query_string_in_reject_log");
		enable_reject_log = ConfigCache.getBoolean("enable_reject_log");
		enable_mobile_monitoring = ConfigCache.getBoolean("enable_mobile_monitoring");
		mobile_monitoring_incoming_key = ConfigCache.getValue("mobile_monitoring_incoming_key");
		send_transaction_name_on_active_service = ConfigCache.getBoolean("send_transaction_name_on_active_service");
		test_collect_cics = ConfigCache.getBoolean("test_collect_cics");
		collect_cics = ConfigCache.getBoolean("collect_cics");
		response_set_character_encoding = ConfigCache.getValue("response_set_character_encoding");
		request_reject_message = ConfigCache.getValue("request_reject_message");
		request_reject_redirect_url = ConfigCache.getValue("request_reject_redirect_url");
		// The int comes straight from getInt. A value of -1 survives only if the cache supplies
		// it.
		limit_number_of_active_service = ConfigCache.getInt("limit_number_of_active_service");
		parsed_sql_cache_count = ConfigCache.getInt("parsed_sql_cache_count");
		enable_parse_sql = ConfigCache.getBoolean("enable_parse_sql");
		enable_parse_sql_tablename = ConfigCache.getBoolean("enable_parse_sql_tablename");
		enable_parse_sql_with_key = ConfigCache.getBoolean("enable_parse_sql_with_key");
		remove_sql_comment = ConfigCache.getBoolean("remove_sql_comment");
		enable_sql_trace = ConfigCache.getBoolean("enable_sql_trace");
		min_sql_time_to_collect = ConfigCache.getInt("min_sql_time_to_collect");
		min_sql_fetch_time_to_collect = ConfigCache.getInt("min_sql_fetch_time_to_collect");
		max_size_to_parameter = ConfigCache.getInt("max_size_to_parameter");
		_dev_log = ConfigCache.getBoolean("_dev_log");
		_debug_profile = ConfigCache.getBoolean("_debug_profile");
		_debug_agent_text = ConfigCache.getBoolean("_debug_agent_text");
		logging_output_period = ConfigCache.getInt("logging_output_period");
		enable_reactor = ConfigCache.getBoolean("enable_reactor");
		use_profile_random_index = ConfigCache.getBoolean("use_profile_random_index");
		enable_auto_profile = ConfigCache.getBoolean("enable_auto_profile");
		auto_profile_method_ignore_elapsed_time = ConfigCache.getLong("auto_profile_method_ignore_elapsed_time");
		min_sql_time_to_collect_parameter = ConfigCache.getInt("min_sql_time_to_collect_parameter");
		debug_vendor_wrapper = ConfigCache.getBoolean("debug_vendor_wrapper");
		enable_jdbc_wrapper = ConfigCache.getBoolean("enable_jdbc_wrapper");
		enable_jdbc_vendor_wrapper = ConfigCache.getBoolean("enable_jdbc_vendor_wrapper");
		enable_wrapper_connection = ConfigCache.getBoolean("enable_wrapper_connection");
		enable_wrapper_statement = ConfigCache.getBoolean("enable_wrapper_statement");
		enable_wrapper_preparedstatement = ConfigCache.getBoolean("enable_wrapper_preparedstatement");
		enable_wrapper_callablestatement = ConfigCache.getBoolean("enable_wrapper_callablestatement");
		enable_wrapper_resultset = ConfigCache.getBoolean("enable_wrapper_resultset");
		enable_connection_trace = ConfigCache.getBoolean("enable_connection_trace");
		enable_statement_trace = ConfigCache.getBoolean("enable_statement_trace");
		enable_preparedstatement_trace = ConfigCache.getBoolean("enable_preparedstatement_trace");
		enable_callablestatement_trace = ConfigCache.getBoolean("enable_callablestatement_trace");
		enable_resultset_trace = ConfigCache.getBoolean("enable_resultset_trace");
		enable_resultset_leak_trace = ConfigCache.getBoolean("enable_resultset_leak_trace");
		enable_resultset_fullstack_trace = ConfigCache.getBoolean("enable_resultset_fullstack_trace");
		enable_reserved_sql_statement = ConfigCache.getBoolean("enable_reserved_sql_statement");
		enable_reserved_sql_preparedstatement = ConfigCache.getBoolean("enable_reserved_sql_preparedstatement");
		enable_reserved_sql_callablestatement = ConfigCache.getBoolean("enable_reserved_sql_callablestatement");
		enable_reserved_sql_resultset = ConfigCache.getBoolean("enable_reserved_sql_resultset");
		enable_connection_url_trace = ConfigCache.getBoolean("enable_connection_url_trace");
		rollback_uncommited_close = ConfigCache.getBoolean("rollback_uncommited_close");
		ignore_rollback_uncommited_error = ConfigCache.getBoolean("ignore_rollback_uncommited_error");
		profile_ignore_connection = ConfigCache.getBoolean("profile_ignore_connection");
		auto_connection_close = ConfigCache.getBoolean("auto_connection_close");
		auto_statement_close = ConfigCache.getBoolean("auto_statement_close");
		auto_preparedstatement_close = ConfigCache.getBoolean("auto_preparedstatement_close");
		auto_callablestatement_close = ConfigCache.getBoolean("auto_callablestatement_close");
		auto_resultset_close = ConfigCache.getBoolean("auto_resultset_close");
		check_connection_unclosed = ConfigCache.getBoolean("check_connection_unclosed");
		check_statement_unclosed = ConfigCache.getBoolean("check_statement_unclosed");
		check_preparedstatement_unclosed = ConfigCache.getBoolean("check_preparedstatement_unclosed");
		check_callablestatement_unclosed = ConfigCache.getBoolean("check_callablestatement_unclosed");
		check_resultset_unclosed = ConfigCache.getBoolean("check_resultset_unclosed");
		enable_jdbc_trace_parent = ConfigCache.getBoolean("enable_jdbc_trace_parent");
		enable_active_connection_trace = ConfigCache.getBoolean("enable_active_connection_trace");
		enable_loupeon_oracle = ConfigCache.getBoolean("enable_loupeon_oracle");
		enable_loupeon_db2 = ConfigCache.getBoolean("enable_loupeon_db2");
		enable_db2_additional_trace = ConfigCache.getBoolean("enable_db2_additional_trace");
		enable_db2_for_exem = ConfigCache.getBoolean("enable_db2_for_exem");
		enable_sherpa_oracle = ConfigCache.getBoolean("enable_sherpa_oracle");
		enable_sherpa_tibero = ConfigCache.getBoolean("enable_sherpa_tibero");
		enable_sherpa_mssql = ConfigCache.getBoolean("enable_sherpa_mssql");
		_use_module_for_sherpa = ConfigCache.getBoolean("_use_module_for_sherpa");
		sql_elapsed_time_for_sherpa = ConfigCache.getLong("sql_elapsed_time_for_sherpa");
		enable_sql_exception_event = ConfigCache.getBoolean("enable_sql_exception_event");
		collect_sql_fetch_count_unconditional = ConfigCache.getBoolean("collect_sql_fetch_count_unconditional");
		collect_sql_fetch_time = ConfigCache.getBoolean("collect_sql_fetch_time");
		enable_statement_leak_trace = ConfigCache.getBoolean("enable_statement_leak_trace");
		enable_statement_fullstack_trace = ConfigCache.getBoolean("enable_statement_fullstack_trace");
		sql_fetch_warning_count = ConfigCache.getInt("sql_fetch_warning_count");
		use_service_naming_by_query_string = ConfigCache.getBoolean("use_service_naming_by_query_string");
		profile_max_size = ConfigCache.getInt("profile_max_size");
		all_profile_max_size = ConfigCache.getInt("all_profile_max_size");
		max_number_of_method = ConfigCache.getInt("max_number_of_method");
		max_number_of_text = ConfigCache.getInt("max_number_of_text");
		max_number_of_sql = ConfigCache.getInt("max_number_of_sql");
		max_number_of_stack = ConfigCache.getInt("max_number_of_stack");
		jennifer_front_only = ConfigCache.getBoolean("jennifer_front_only");
		enable_jennifer_front = ConfigCache.getBoolean("enable_jennifer_front");
		// Each of these calls gives the field a new reference. A set or array returned by the
		// cache replaces the shared def object, which stays untouched.
		allow_url = ConfigCache.getStringSet("allow_url");
		allow_url_prefix = ConfigCache.getValues("allow_url_prefix");
		allow_url_postfix = ConfigCache.getValues("allow_url_postfix");
		ignore_url_lazy_check = ConfigCache.getBoolean("ignore_url_lazy_check");
		ignore_url = ConfigCache.getStringSet("ignore_url");
		ignore_url_prefix = ConfigCache.getValues("ignore_url_prefix");
		ignore_url_postfix = ConfigCache.getValues("ignore_url_postfix");
		ignore_user_agent_header = ConfigCache.getValues("ignore_user_agent_header");
		enable_guid_from_txid = ConfigCache.getBoolean("enable_guid_from_txid");
		trace_rmi = ConfigCache.getBoolean("trace_rmi");
		enable_guid_from_rmi = ConfigCache.getBoolean("enable_guid_from_rmi");
		enable_async_servlet = ConfigCache.getBoolean("enable_async_servlet");
		topology_mode = ConfigCache.getBoolean("topology_mode");
		topology_http_header_key = ConfigCache.getValue("topology_http_header_key");
		request_set_character_encoding = ConfigCache.getValue("request_set_character_encoding");
		using_remote_address_for_wmonid = ConfigCache.getBoolean("using_remote_address_for_wmonid");
		remote_address_header_key = ConfigCache.getValues("remote_address_header_key");
		user_by_http_header = ConfigCache.getValue("user_by_http_header");
		remote_address_header_key_delimiter = ConfigCache.getValue("remote_address_header_key_delimiter");
		// The index comes from getInt. The delimiter read just above is a separate getValue, and
		// the two are not checked against each other.
		remote_address_header_key_idx = ConfigCache.getInt("remote_address_header_key_idx");
		wmonid_cookie_domain = ConfigCache.getValue("wmonid_cookie_domain");
		expire_date_for_wmonid_cookie = ConfigCache.getInt("expire_date_for_wmonid_cookie");
		append_attribute_for_wmonid_cookie = ConfigCache.getValue("append_attribute_for_wmonid_cookie");
		enable_secure_for_wmonid_cookie = ConfigCache.getBoolean("enable_secure_for_wmonid_cookie");
		enable_http_only_for_wmonid_cookie = ConfigCache.getBoolean("enable_http_only_for_wmonid_cookie");
		enable_multi_tier_trace = ConfigCache.getBoolean("enable_multi_tier_trace");
		guid_http_header_key = ConfigCache.getValue("guid_http_header_key");
		// This is the last assignment. Once init() returns, every covered field holds its cache
		// value. The two priority lists, db_session_sql and request_reject_type keep what they
		// had.
		enable_service_exception_event = ConfigCache.getBoolean("enable_service_exception_event");
	}
}
