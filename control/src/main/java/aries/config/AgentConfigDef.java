/*
 * Declares the agent's configuration keys as string constants, grouped by area: database
 * pointcuts, profiling selectors, collection, resource tracking, networking and container
 * identity. These add to the keys inherited from AgentBaseConfigDef. Each value repeats its
 * field's name letter for letter, so the Java identifier and the configuration string it stands
 * for stay identical. The class holds no state beyond these constants and the names field, which
 * FieldNameVector.toMap builds from this class when the class is initialised.
 */
package aries.config;

import aries.base.config.AgentBaseConfigDef;
import aries.util.FieldNameVector;

/**
 * The subclass relation puts these keys and the inherited base keys in one type, and the private
 * constructor below stops the class from being instantiated.
 */
public class AgentConfigDef extends AgentBaseConfigDef {
	// Internally
	public static final String _force_jmx_system_resource = "_force_jmx_system_resource";
	
	//------------------------------------------------------------
	// DATABASE
	//------------------------------------------------------------
	public static final String enable_reserved_connection_pool_pointcut = "enable_reserved_connection_pool_pointcut";
	/**
	 * The enable_reserved_connection_pool_pointcut key just above is also declared in
	 * AgentConfigIgnoreDef, so the same string belongs to both key sets.
	 */
	public static final String enable_reserved_connection_pointcut = "enable_reserved_connection_pointcut";
	public static final String enable_reserved_context_pointcut = "enable_reserved_context_pointcut";
	public static final String enable_reserved_sql_pointcut = "enable_reserved_sql_pointcut";
	public static final String enable_tibero_sql_pointcut = "enable_tibero_sql_pointcut";
	public static final String use_parameter_field = "use_parameter_field";
	public static final String enable_coldfusion_sql_pointcut = "enable_coldfusion_sql_pointcut";
	public static final String enable_redis = "enable_redis";
	public static final String enable_redis_cluster = "enable_redis_cluster";

	//------------------------------------------------------------
	// Heap Monitoring
	//------------------------------------------------------------
	public static final String enable_heap_monitoring = "enable_heap_monitoring";
	//------------------------------------------------------------
	// Profiling Code Source
	//------------------------------------------------------------
	public static final String profile_method_stack_class = "profile_method_stack_class";
	
	/**
	 * profile_exception_class and profile_exception_pattern are also declared in
	 * AgentConfigIgnoreDef with identical values.
	 */
	public static final String profile_exception_class = "profile_exception_class";
	public static final String profile_exception_pattern = "profile_exception_pattern";
	/**
	 * In AgentConfigRedefineDef the custom class, super, interface and ignore selectors all share
	 * id 36. profile_custom_access has no id there but is listed in AgentConfigIgnoreDef.
	 */
	public static final String profile_custom_class = "profile_custom_class";
	public static final String profile_custom_super = "profile_custom_super";
	public static final String profile_custom_interface = "profile_custom_interface";
	public static final String profile_custom_access = "profile_custom_access";
	public static final String profile_custom_ignore_class = "profile_custom_ignore_class";
	public static final String profile_custom_ignore_super = "profile_custom_ignore_super";
	public static final String profile_custom_ignore_interface = "profile_custom_ignore_interface";
	public static final String profile_custom_ignore_pattern = "profile_custom_ignore_pattern";

	/**
	 * The method selectors share redefinition id 11, while profile_method_param and
	 * profile_method_return get their own ids, 12 and 13. profile_method_access has no id and is
	 * listed in AgentConfigIgnoreDef, as is profile_method_stack_class above.
	 */
	public static final String profile_method_super = "profile_method_super";
	public static final String profile_method_interface = "profile_method_interface";
	public static final String profile_method_access = "profile_method_access";
	public static final String profile_method_param = "profile_method_param";
	public static final String profile_method_return = "profile_method_return";
	public static final String profile_method_ignore_class = "profile_method_ignore_class";
	public static final String profile_method_ignore_super = "profile_method_ignore_super";
	public static final String profile_method_ignore_interface = "profile_method_ignore_interface";
	public static final String profile_method_ignore_pattern = "profile_method_ignore_pattern";

	/**
	 * application_start_point has the same redefinition id, 19, as every profile_service selector.
	 * The service name param and return keys below get 24 and 25, and
	 * service_naming_by_first_method has no id.
	 */
	public static final String application_start_point = "application_start_point";
	public static final String profile_service_name_param = "profile_service_name_param";
	public static final String profile_service_name_return = "profile_service_name_return";
	public static final String service_naming_by_first_method = "service_naming_by_first_method";
	
	public static final String profile_service_class = "profile_service_class";
	public static final String profile_service_super = "profile_service_super";
	public static final String profile_service_interface = "profile_service_interface";
	public static final String profile_service_pattern = "profile_service_pattern";
	public static final String profile_service_access = "profile_service_access";
	public static final String profile_service_ignore_class = "profile_service_ignore_class";
	public static final String profile_service_ignore_super = "profile_service_ignore_super";
	public static final String profile_service_ignore_interface = "profile_service_ignore_interface";
	public static final String profile_service_ignore_pattern = "profile_service_ignore_pattern";
	
	/**
	 * In AgentConfigRedefineDef the external-call selectors and ntype share id 29, and name_param
	 * and name_return take 30 and 31. profile_externalcall_type and profile_externalcall_access
	 * have no id there and both appear in AgentConfigIgnoreDef.
	 */
	public static final String enable_reserved_externalcall = "enable_reserved_externalcall";
	public static final String enable_reserved_externalcall_for_http = "enable_reserved_externalcall_for_http";
	public static final String profile_externalcall_ntype = "profile_externalcall_ntype";
	public static final String profile_externalcall_name_param = "profile_externalcall_name_param";
	public static final String profile_externalcall_name_return = "profile_externalcall_name_return";
	
	public static final String profile_externalcall_class = "profile_externalcall_class";
	public static final String profile_externalcall_super = "profile_externalcall_super";
	public static final String profile_externalcall_interface = "profile_externalcall_interface";
	public static final String profile_externalcall_pattern = "profile_externalcall_pattern";
	public static final String profile_externalcall_access = "profile_externalcall_access";
	public static final String profile_externalcall_type = "profile_externalcall_type";
	public static final String profile_externalcall_ignore_class = "profile_externalcall_ignore_class";
	public static final String profile_externalcall_ignore_super = "profile_externalcall_ignore_super";
	public static final String profile_externalcall_ignore_interface = "profile_externalcall_ignore_interface";
	public static final String profile_externalcall_ignore_pattern = "profile_externalcall_ignore_pattern";

	/**
	 * All four asynchronous selector keys are repeated verbatim in AgentConfigIgnoreDef.
	 */
	public static final String profile_asynchronous_class = "profile_asynchronous_class";
	public static final String profile_asynchronous_pattern = "profile_asynchronous_pattern";
	public static final String profile_asynchronous_ignore_class = "profile_asynchronous_ignore_class";
	public static final String profile_asynchronous_ignore_pattern = "profile_asynchronous_ignore_pattern";

	/**
	 * Only the two class keys, profile_spring_batch_job_class and profile_spring_batch_step_class,
	 * are repeated in AgentConfigIgnoreDef; the enable switches in this group are not.
	 */
	public static final String enable_spring_batch = "enable_spring_batch";
	public static final String enable_profile_spring_batch = "enable_profile_spring_batch";
	public static final String enable_spring_batch_job = "enable_spring_batch_job";
	public static final String profile_spring_batch_job_class = "profile_spring_batch_job_class";
	public static final String enable_spring_batch_step = "enable_spring_batch_step";
	public static final String profile_spring_batch_step_class = "profile_spring_batch_step_class";

	/**
	 * enable_spring_webflux, enable_spring_webflux_webclient and collect_reactive_elapsed_time are
	 * all repeated in AgentConfigIgnoreDef.
	 */
	public static final String enable_spring_webflux = "enable_spring_webflux";
	public static final String enable_spring_webflux_webclient = "enable_spring_webflux_webclient";
	public static final String collect_reactive_elapsed_time = "collect_reactive_elapsed_time";

	/**
	 * In AgentConfigRedefineDef the append-naming selectors and ntype share id 33, with param and
	 * return on 34 and 35. service_append_naming_access has no id there and is listed in
	 * AgentConfigIgnoreDef.
	 */
	public static final String service_append_naming_ntype = "service_append_naming_ntype";
	public static final String service_append_naming_param = "service_append_naming_param";
	public static final String service_append_naming_return = "service_append_naming_return";
	public static final String service_append_naming_class = "service_append_naming_class";
	public static final String service_append_naming_super = "service_append_naming_super";
	public static final String service_append_naming_interface = "service_append_naming_interface";
	public static final String service_append_naming_pattern = "service_append_naming_pattern";
	public static final String service_append_naming_access = "service_append_naming_access";
	public static final String service_append_naming_ignore_class = "service_append_naming_ignore_class";
	public static final String service_append_naming_ignore_super = "service_append_naming_ignore_super";
	public static final String service_append_naming_ignore_interface = "service_append_naming_ignore_interface";
	public static final String service_append_naming_ignore_pattern = "service_append_naming_ignore_pattern";
	
	public static final String profile_sql_statement = "profile_sql_statement";
	public static final String profile_sql_preparedstatement = "profile_sql_preparedstatement";
	public static final String profile_sql_callablestatement = "profile_sql_callablestatement";
	public static final String profile_sql_resultset = "profile_sql_resultset";
	
	/**
	 * The param and return keys here each have their own redefinition id: guid return 14, guid
	 * param 15, urlconnection 16, user 17 and 18, client ip 26 and 27. service_guid_raw and
	 * service_user_raw have none and are listed in AgentConfigIgnoreDef.
	 */
	public static final String service_guid_param = "service_guid_param";
	public static final String service_guid_return = "service_guid_return";
	public static final String service_guid_raw = "service_guid_raw";
	public static final String service_guid_urlconnection = "service_guid_urlconnection";
	public static final String service_user_param = "service_user_param";
	public static final String service_user_return = "service_user_return";
	public static final String service_user_raw = "service_user_raw";
	public static final String transaction_client_ip_parameter = "transaction_client_ip_parameter";
	public static final String transaction_client_ip_return = "transaction_client_ip_return";
	
	//------------------------------------------------------------
	// Collecting
	//------------------------------------------------------------
	public static final String enable_jmx_for_system_resource = "enable_jmx_for_system_resource";
	public static final String enable_collect_system_resource = "enable_collect_system_resource";
	public static final String use_physical_cpu = "use_physical_cpu";

	//------------------------------------------------------------
	// Resource Interlocking
	//------------------------------------------------------------
	public static final String enable_resource_modification_directory_unit_trace = "enable_resource_modification_directory_unit_trace";
	public static final String resource_modification_directory_check_interval = "resource_modification_directory_check_interval";
	public static final String resource_modification_check_directory = "resource_modification_check_directory";
	public static final String resource_modification_check_exclude_directory = "resource_modification_check_exclude_directory";
	public static final String resource_modification_check_file_extension = "resource_modification_check_file_extension";

	public static final String not_stored_modification_check_directory = "not_stored_modification_check_directory";

	public static final String resource_modification_check_directory_depth_limit = "resource_modification_check_directory_depth_limit";
	/**
	 * This cache-file key is also declared in AgentConfigIgnoreDef, unlike the other resource
	 * modification keys in this group.
	 */
	public static final String resource_modification_check_directory_cache_file = "resource_modification_check_directory_cache_file";
	public static final String enable_resource_modification_directory_by_hotdeploy = "enable_resource_modification_directory_by_hotdeploy";

	//------------------------------------------------------------
	// Misc
	//------------------------------------------------------------
	public static final String trace_file_system = "trace_file_system";
	public static final String ignore_loop_file_system = "ignore_loop_file_system";

	/**
	 * nio_connection_timeout and nio_selection_timeout are repeated in AgentConfigIgnoreDef with
	 * the same strings.
	 */
	public static final String enable_network_encrypt = "enable_network_encrypt";
	public static final String nio_connection_timeout = "nio_connection_timeout";
	public static final String nio_selection_timeout = "nio_selection_timeout";

	public static final String max_bucket_size_of_collection = "max_bucket_size_of_collection";
	public static final String max_bucket_size_of_socket = "max_bucket_size_of_socket";
	public static final String max_bucket_size_of_file = "max_bucket_size_of_file";

	public static final String kubernetes_cluster = "kubernetes_cluster";
	public static final String kubernetes_namespace = "kubernetes_namespace";
	public static final String hostname_from_env = "hostname_from_env";

	public static final String redefine_classes = "redefine_classes";
	
	public static final String use_mem_available = "use_mem_available";

	/**
	 * With no accessible constructor, the class is used only through its static members.
	 */
	private AgentConfigDef() {}
	
	/**
	 * Passes two boolean flags to toMap, whereas AgentConfigIgnoreDef calls the one-argument form;
	 * what the flags change is decided inside FieldNameVector. The field is final, so the vector
	 * reference is fixed once the class is initialised.
	 */
	public static final FieldNameVector names = FieldNameVector.toMap(AgentConfigDef.class, false, true);
}
