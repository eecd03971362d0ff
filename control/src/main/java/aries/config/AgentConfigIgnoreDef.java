/*
 * Declares a separate set of configuration keys as string constants, each equal to its field name,
 * and builds names from this class with the one-argument FieldNameVector.toMap. Many entries
 * repeat keys declared in AgentConfigDef, so one string can belong to both sets. Examples are
 * nio_connection_timeout, the four profile_asynchronous keys and the profile access selectors. The
 * class extends only Object, so it contributes no inherited keys.
 */
package aries.config;

import aries.util.FieldNameVector;

/**
 * Unlike AgentConfigDef, it has no base configuration class, so the only keys are the fields
 * declared below.
 */
public class AgentConfigIgnoreDef {
	public static final String enable = "enable";
	public static final String hostname = "hostname";
	public static final String _dev_log = "_dev_log";
	public static final String _debug_log = "_debug_log";
	public static final String _view_server_url = "_view_server_url";
	public static final String _use_wakeup_processor = "_use_wakeup_processor";
	public static final String _register_as_parallel_capable = "_register_as_parallel_capable";
	public static final String _use_jvm_system_loader = "_use_jvm_system_loader";
	public static final String _enable_stacktrace_over_count_for_resultset = "_enable_stacktrace_over_count_for_resultset";
	public static final String _result_set_size_threshold = "_result_set_size_threshold";

	/**
	 * Identity and server connection keys; none of them has an id in AgentConfigRedefineDef.
	 */
	public static final String domain_id = "domain_id";
	public static final String inst_id = "inst_id";
	public static final String inst_id_array = "inst_id_array";
	public static final String inst_id_array_position = "inst_id_array_position";
	public static final String inst_name = "inst_name";
	public static final String agent_id = "agent_id";
	public static final String agent_name = "agent_name";
	public static final String server_address = "server_address";
	public static final String server_port = "server_port";
	public static final String server_grpc_port = "server_grpc_port";

	public static final String config_dir = "config_dir";
	public static final String log_dir = "log_dir";
	public static final String log_file = "log_file";
	public static final String log_encoding = "log_encoding";
	public static final String log_rotation = "log_rotation";
	public static final String log_level = "log_level";
	public static final String log_max_age = "log_max_age";
	public static final String logging_output_period = "logging_output_period";
	public static final String dot_file = "dot_file";
	public static final String trace_throwable = "trace_throwable";

	public static final String trace_file = "trace_file";
	public static final String trace_socket = "trace_socket";
	public static final String trace_nio_socket = "trace_nio_socket";
	public static final String trace_collection = "trace_collection";
	public static final String trace_socket_wrapper = "trace_socket_wrapper";

	/**
	 * Repeats the key from AgentConfigDef's Heap Monitoring group.
	 */
	public static final String enable_heap_monitoring = "enable_heap_monitoring";

	public static final String _allow_bci_class = "_allow_bci_class";
	public static final String _ignore_bci_pattern = "_ignore_bci_pattern";
	public static final String _ignore_anonymous_class = "_ignore_anonymous_class";
	public static final String _asm_common_super_class = "_asm_common_super_class";
	public static final String _ignore_asm_common_super_class = "_ignore_asm_common_super_class";
	public static final String _asm_default_common_super_class = "_asm_default_common_super_class";
	public static final String _asm_common_super_class_redefine = "_asm_common_super_class_redefine";

	public static final String _timeout_module_loading = "_timeout_module_loading";
	public static final String _timeout_redefine = "_timeout_redefine";

	public static final String _debug_agent_text = "_debug_agent_text";
	public static final String _debug_profile = "_debug_profile";
	public static final String _use_module_for_sherpa = "_use_module_for_sherpa";
	public static final String _use_default_super_class = "_use_default_super_class";
	public static final String _delay_thread_creation_time = "_delay_thread_creation_time";

	public static final String _use_preload_for_base = "_use_preload_for_base";
	public static final String _use_preload_for_runtime = "_use_preload_for_runtime";
	/**
	 * This is the key AgentConfigDef places under its "Internally" heading.
	 */
	public static final String _force_jmx_system_resource = "_force_jmx_system_resource";
	public static final String _exclude_agent_thread = "_exclude_agent_thread";
	public static final String _exclude_agent_class = "_exclude_agent_class";
	public static final String _exclude_agent_file = "_exclude_agent_file";
	public static final String _use_context_class_loader_for_thread = "_use_context_class_loader_for_thread";
	public static final String _use_fast_pointcut_for_performance = "_use_fast_pointcut_for_performance";
	public static final String _only_use_method_selector = "_only_use_method_selector";

	public static final String _use_profile_stack_for_file = "_use_profile_stack_for_file";

	/**
	 * The value matches the field name letter for letter. Renaming one without the other would
	 * change which configuration string the constant refers to.
	 */
	public static final String dump_snapshoot_interval = "dump_snapshoot_interval";

	/**
	 * Also in AgentConfigDef, where it sits among the external-call selectors that
	 * AgentConfigRedefineDef maps to id 29; this key itself has no id there.
	 */
	public static final String profile_externalcall_type = "profile_externalcall_type";

	public static final String jmx_ip = "jmx_ip";

	/**
	 * Each of these four access keys is also in AgentConfigDef. None has an id in
	 * AgentConfigRedefineDef, while their sibling selectors map to 11, 29, 36 and 33.
	 */
	public static final String profile_method_access = "profile_method_access";
	public static final String profile_externalcall_access = "profile_externalcall_access";
	public static final String profile_custom_access = "profile_custom_access";
	public static final String service_append_naming_access = "service_append_naming_access";

	/**
	 * Also the first key of AgentConfigDef's profiling section.
	 */
	public static final String profile_method_stack_class = "profile_method_stack_class";

	public static final String auto_profile_ignore_package = "auto_profile_ignore_package";
	public static final String auto_profile_method_class = "auto_profile_method_class";

	public static final String deploy_trace_cache_file = "deploy_trace_cache_file";
	public static final String enable_resource_modification = "enable_resource_modification";
	/**
	 * Matches the cache-file key in AgentConfigDef's resource interlocking group.
	 */
	public static final String resource_modification_check_directory_cache_file = "resource_modification_check_directory_cache_file";

	public static final String lazy_profile = "lazy_profile";
	public static final String lazy_profile_time = "lazy_profile_time";
	public static final String lazy_profile_initialized = "lazy_profile_initialized";

	/**
	 * Both raw keys are in AgentConfigDef. Their param and return siblings carry redefinition ids
	 * 14 to 18, and these two do not.
	 */
	public static final String service_guid_raw = "service_guid_raw";
	public static final String service_user_raw = "service_user_raw";

	public static final String front_end_measure_origin_sender = "front_end_measure_origin_sender";

	public static final String parsed_object_leak_checker_open = "parsed_object_leak_checker_open";
	public static final String parsed_object_leak_checker_close = "parsed_object_leak_checker_close";

	/**
	 * Same strings as the nio timeouts in AgentConfigDef's Misc group.
	 */
	public static final String nio_connection_timeout = "nio_connection_timeout";
	public static final String nio_selection_timeout = "nio_selection_timeout";

	/**
	 * The whole asynchronous group from AgentConfigDef is repeated here.
	 */
	public static final String profile_asynchronous_class = "profile_asynchronous_class";
	public static final String profile_asynchronous_pattern = "profile_asynchronous_pattern";
	public static final String profile_asynchronous_ignore_class = "profile_asynchronous_ignore_class";
	public static final String profile_asynchronous_ignore_pattern = "profile_asynchronous_ignore_pattern";

	public static final String enable_mobile_monitoring = "enable_mobile_monitoring";
	public static final String mobile_monitoring_outgoing_key = "mobile_monitoring_outgoing_key";
	public static final String mobile_monitoring_incoming_key = "mobile_monitoring_incoming_key";

	public static final String test_collect_cics = "test_collect_cics";

	public static final String enable_klugeye = "enable_klugeye";

	/**
	 * Only the class keys are repeated; the enable_spring_batch switches from AgentConfigDef are
	 * not.
	 */
	public static final String profile_spring_batch_job_class = "profile_spring_batch_job_class";
	public static final String profile_spring_batch_step_class = "profile_spring_batch_step_class";

	/**
	 * Repeats the database pointcut key from AgentConfigDef.
	 */
	public static final String enable_reserved_connection_pool_pointcut = "enable_reserved_connection_pool_pointcut";

	public static final String debug_auto_stack_trace = "debug_auto_stack_trace";

	/**
	 * Both exception keys also appear in AgentConfigDef.
	 */
	public static final String profile_exception_class = "profile_exception_class";
	public static final String profile_exception_pattern = "profile_exception_pattern";

	public static final String use_profile_random_index = "use_profile_random_index";

	public static final String enable_opentelemetry = "enable_opentelemetry";

	public static final String enable_reactor = "enable_reactor";
	public static final String profile_reactive_cpu = "profile_reactive_cpu";
	/**
	 * collect_reactive_elapsed_time, like the two webflux keys below, is also declared in
	 * AgentConfigDef.
	 */
	public static final String collect_reactive_elapsed_time = "collect_reactive_elapsed_time";

	public static final String enable_async_servlet = "enable_async_servlet";
	public static final String enable_async_executor = "enable_async_executor";

	public static final String enable_spring_webflux = "enable_spring_webflux";
	public static final String enable_spring_webflux_webclient = "enable_spring_webflux_webclient";

	public static final String debug_connection_close = "debug_connection_close";
	public static final String parsed_sql_cache_count = "parsed_sql_cache_count";

	public static final String otel_instrumentation_methods_parameter_include = "otel_instrumentation_methods_parameter_include";
	public static final String otel_instrumentation_methods_return_include = "otel_instrumentation_methods_return_include";

	/**
	 * No instances are created; the class is reached only through its static constants and names.
	 */
	private AgentConfigIgnoreDef() {}

	/**
	 * Uses the one-argument toMap, unlike AgentConfigDef's three-argument call.
	 */
	public static final FieldNameVector names = FieldNameVector.toMap(AgentConfigIgnoreDef.class);
}
