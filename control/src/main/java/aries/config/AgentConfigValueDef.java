/*
 * Holds default configuration values as public static final fields, grouped by feature: pointcut
 * switches, profiling class and pattern lists, service and external call naming, SQL, caller
 * identification, resource and directory monitoring, and NIO and bucket limits. At class
 * initialization the names map is built from this class through FieldNameObjectMap.toMap; the
 * Javadoc on it says each field name is a config identity. Many fields pair with key strings in
 * AgentConfigRestartDef. Apart from that map and the directory cache path, each value is a
 * literal, a literal array or arithmetic on literals.
 */
package aries.config;

import aries.base.config.AgentBaseConfigValueDef;
import aries.base.util.BaseConfigureUtils;
import aries.util.FieldNameObjectMap;

/**
 * The extends clause places these defaults under AgentBaseConfigValueDef. Some keys in
 * AgentConfigRestartDef, such as enable_reserved_sql_resultset, have no field declared here.
 */
public class AgentConfigValueDef extends AgentBaseConfigValueDef {
    /**
     * False here, while enable_jmx_for_system_resource further down is true; the two are separate
     * fields.
     */
    public static final boolean _force_jmx_system_resource = false;
    /**
     * Reserved pointcut switches: connection pool, connection, context, sql and coldfusion sql
     * default on, while tibero sql defaults off.
     */
    public static final boolean enable_reserved_connection_pool_pointcut = true;
    public static final boolean enable_reserved_connection_pointcut = true;
    public static final boolean enable_reserved_context_pointcut = true;
    public static final boolean enable_reserved_sql_pointcut = true;
    public static final boolean enable_tibero_sql_pointcut = false;
    public static final boolean use_parameter_field = false;
    public static final boolean enable_coldfusion_sql_pointcut = true;
    public static final boolean enable_redis = false;
    public static final boolean enable_redis_cluster = false;
    public static final boolean enable_heap_monitoring = false;

    /**
     * Private, so no instance is created and only the static fields are used.
     */
    private AgentConfigValueDef() {
    }

    //stack
    public static final String[] profile_method_stack_class = {};

    //exception
    public static final String[] profile_exception_class = {};
    public static final String[] profile_exception_pattern = {};

    //Application-related
    public static final String[] profile_custom_class = {};
    public static final String[] profile_custom_super = {};
    public static final String[] profile_custom_interface = {};
    public static final String[] profile_custom_access = {};
    public static final String[] profile_custom_ignore_class = {};
    public static final String[] profile_custom_ignore_super = {};
    public static final String[] profile_custom_ignore_interface = {};
    public static final String[] profile_custom_ignore_pattern = {};

    /**
     * The profile_method_ group adds param and return lists but declares no profile_method_class
     * here.
     */
    public static final String[] profile_method_super = {};
    public static final String[] profile_method_interface = {};
    public static final String[] profile_method_access = {};
    public static final String[] profile_method_param = {};
    public static final String[] profile_method_return = {};
    public static final String[] profile_method_ignore_class = {};
    public static final String[] profile_method_ignore_super = {};
    public static final String[] profile_method_ignore_interface = {};
    public static final String[] profile_method_ignore_pattern = {};

    //transaction name
    public static final boolean enable_reserved_service = true;
    public static final String[] application_start_point = {};
    public static final String[] profile_service_name_param = {};
    public static final String[] profile_service_name_return = {};
    /**
     * Declared as String[], while AgentConfigRestartDef holds a key string of the same name.
     */
    public static final String[] service_naming_by_first_method = {};

    public static final String[] profile_service_class = {};
    public static final String[] profile_service_super = {};
    public static final String[] profile_service_interface = {};
    public static final String[] profile_service_pattern = {};
    public static final String[] profile_service_access = {};
    public static final String[] profile_service_ignore_class = {};
    public static final String[] profile_service_ignore_super = {};
    public static final String[] profile_service_ignore_interface = {};
    public static final String[] profile_service_ignore_pattern = {};

    //externalcall
    public static final boolean enable_reserved_externalcall = false;
    public static final boolean enable_reserved_externalcall_for_http = true;
    /**
     * A char made by casting the int 70; service_append_naming_ntype holds the same value.
     */
    public static final char profile_externalcall_ntype = (char) 70;

    public static final String[] profile_externalcall_name_param = {};
    public static final String[] profile_externalcall_name_return = {};
    public static final String[] profile_externalcall_class = {};
    public static final String[] profile_externalcall_super = {};
    public static final String[] profile_externalcall_interface = {};
    public static final String[] profile_externalcall_pattern = {};
    public static final String[] profile_externalcall_access = {};
    public static final String[] profile_externalcall_type = {};
    public static final String[] profile_externalcall_ignore_class = {};
    public static final String[] profile_externalcall_ignore_super = {};
    public static final String[] profile_externalcall_ignore_interface = {};
    public static final String[] profile_externalcall_ignore_pattern = {};

    // asynchronous
    public static final String[] profile_asynchronous_class = {};
    public static final String[] profile_asynchronous_pattern = {};
    public static final String[] profile_asynchronous_ignore_class = {};
    public static final String[] profile_asynchronous_ignore_pattern = {};

    // Spring Batch
    public static final boolean enable_spring_batch = false;
    public static final boolean enable_profile_spring_batch = true;
    public static final boolean enable_spring_batch_job = true;
    public static final String[] profile_spring_batch_job_class = {};
    public static final boolean enable_spring_batch_step = true;
    public static final String[] profile_spring_batch_step_class = {};

    // Spring WebFlux
    public static final boolean enable_spring_webflux = false;
    public static final boolean enable_spring_webflux_webclient = true;
    public static final boolean collect_reactive_elapsed_time = true;

    /**
     * Same char value as profile_externalcall_ntype, made by the same cast.
     */
    public static final char service_append_naming_ntype = (char) 70;

    public static final String[] service_append_naming_param = {};
    public static final String[] service_append_naming_return = {};
    public static final String[] service_append_naming_class = {};
    public static final String[] service_append_naming_super = {};
    public static final String[] service_append_naming_interface = {};
    public static final String[] service_append_naming_pattern = {};
    public static final String[] service_append_naming_access = {};
    public static final String[] service_append_naming_ignore_class = {};
    public static final String[] service_append_naming_ignore_super = {};
    public static final String[] service_append_naming_ignore_interface = {};
    public static final String[] service_append_naming_ignore_pattern = {};

    //SQL
    public static final String[] profile_sql_statement = {};
    public static final String[] profile_sql_preparedstatement = {};
    public static final String[] profile_sql_callablestatement = {};
    public static final String[] profile_sql_resultset = {};

    //Caller
    public static final String[] service_guid_param = {};
    public static final String[] service_guid_return = {};
    public static final byte[] service_guid_raw = {};
    public static final String[] service_guid_urlconnection = {};
    public static final String[] service_user_param = {};
    public static final String[] service_user_return = {};
    public static final byte[] service_user_raw = {};
    public static final String[] transaction_client_ip_parameter = {};
    public static final String[] transaction_client_ip_return = {};

    /**
     * Collection of system resources and its JMX path both default to true.
     */
    public static final boolean enable_jmx_for_system_resource = true;
    public static final boolean enable_collect_system_resource = true;

    public static final boolean use_physical_cpu = false;

    public static final boolean enable_resource_modification_directory_unit_trace = true;

    /**
     * 1000 * 60 evaluates to 60000, a compile-time constant.
     */
    public static final long resource_modification_directory_check_interval = (1000 * 60);

    public static final String[] resource_modification_check_directory = {};
    public static final String[] resource_modification_check_exclude_directory = {};
    /**
     * The only non-empty array default: seven file extensions, written without a leading dot.
     */
    public static final String[] resource_modification_check_file_extension = {"class", "jar", "jsp", "xml", "js", "war", "java"};
    public static final String[] not_stored_modification_check_directory = {};
    /**
     * Directory depth limit defaults to 10.
     */
    public static final int resource_modification_check_directory_depth_limit = 10;
    /**
     * Computed while the class initializes, not a literal. The file name joins a leading dot, a
     * lowercased literal and a fixed suffix, then BaseConfigureUtils.getAgentPath turns it into a
     * path, so that call runs as soon as this class initializes.
     */
    public static final String resource_modification_check_directory_cache_file = BaseConfigureUtils.getAgentPath("." + "Jennifer".toLowerCase() + "-directory-modification-cache");
    public static final boolean enable_resource_modification_directory_by_hotdeploy = false;
    public static final boolean trace_file_system = true;
    public static final boolean ignore_loop_file_system = true;
	public static final boolean enable_network_encrypt = false;

    /**
     * The NIO connection timeout default, 8000, is eighty times the selection timeout default,
     * 100.
     */
    public static final int nio_connection_timeout = 8000;
    public static final int nio_selection_timeout = 100;
    /**
     * Each bucket size defaults to 5000; AgentConfigRestartDef holds key strings with the same
     * three names.
     */
    public static final int max_bucket_size_of_collection = 5000;
    public static final int max_bucket_size_of_socket = 5000;
    public static final int max_bucket_size_of_file = 5000;
    /**
     * Both Kubernetes defaults are empty strings and pair with the kubernetes_ keys in
     * AgentConfigRestartDef; hostname_from_env also starts empty.
     */
    public static final String kubernetes_cluster = "";
    public static final String kubernetes_namespace = "";
	public static final String hostname_from_env = "";

	/**
	 * redefine_classes defaults on and use_mem_available defaults off.
	 */
	public static final boolean redefine_classes = true;
	public static final boolean use_mem_available = false;

    /**
     * Name of each field are same as config identity.<br>
     * Useful when want to parse control parameter of identity
     */
    public static FieldNameObjectMap names = FieldNameObjectMap.toMap(AgentConfigValueDef.class, false, true);
}
