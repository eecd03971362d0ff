/*
 * Declares a fixed set of configuration key names as public string constants. When the class
 * initializes, it builds the shared names collection from this class through
 * FieldNameVector.toMap. Every constant holds a string equal to its own field name, except
 * enable_mongodb_connection_trace and enable_spring_flux. Many keys share their names with fields
 * in AgentConfigValueDef, which hold default values, so the two classes pair a key string here
 * with a default there. Nothing here reads or changes configuration; callers refer only to the
 * constants or to names.
 */
package aries.config;

import aries.util.FieldNameVector;

/**
 * The String constants are compile-time constants that Java inlines at each use site. Reading one
 * of them does not initialize this class; only touching names runs the initializer that builds
 * that collection.
 */
public class AgentConfigRestartDef {
    /**
     * Private and empty, so the class cannot be instantiated and all access goes through its
     * static members.
     */
    private AgentConfigRestartDef() {
    }

    /**
     * Identity and connection keys. Because each string equals its field name, a key taken from
     * this field and the same name typed by hand are the same value.
     */
    public static final String domain_id = "domain_id";

    public static final String inst_id = "inst_id";

    public static final String agent_id = "agent_id";

    public static final String server_address = "server_address";

    public static final String server_port = "server_port";

    /**
     * The trace_ keys form one family. trace_oom, trace_thread and trace_rmi further down share
     * the prefix but are declared apart from this group.
     */
    public static final String trace_throwable = "trace_throwable";

    public static final String trace_http_url_connection = "trace_http_url_connection";

    public static final String trace_http_client = "trace_http_client";

    public static final String trace_spring_rest_client = "trace_spring_rest_client";

    public static final String trace_xml_parser = "trace_xml_parser";

    /**
     * db_connection_count, db_connection_get and db_connection_close share a prefix;
     * connection_close below is a separate key with its own string.
     */
    public static final String db_connection_count = "db_connection_count";

    public static final String db_connection_get = "db_connection_get";

    public static final String db_connection_close = "db_connection_close";

    public static final String connection_close = "connection_close";

    public static final String dump_mode = "dump_mode";

    public static final String dump_class_all = "dump_class_all";

    public static final String dump_class = "dump_class";

    /**
     * AgentConfigValueDef declares no field with these max_number_of_ names, unlike the
     * max_bucket_size_ keys that follow.
     */
    public static final String max_number_of_method = "max_number_of_method";

    public static final String max_number_of_text = "max_number_of_text";

    public static final String max_number_of_sql = "max_number_of_sql";

    public static final String max_number_of_stack = "max_number_of_stack";

    /**
     * Each of these three keys has an int default of 5000 under the same name in
     * AgentConfigValueDef.
     */
    public static final String max_bucket_size_of_collection = "max_bucket_size_of_collection";

    public static final String max_bucket_size_of_socket = "max_bucket_size_of_socket";

    public static final String max_bucket_size_of_file = "max_bucket_size_of_file";

    public static final String bci_class_max_size = "bci_class_max_size";

    public static final String bci_method_min_size = "bci_method_min_size";

    public static final String bci_method_max_size = "bci_method_max_size";

    /**
     * These four keys share their names with empty String[] defaults in AgentConfigValueDef, one
     * each for Statement, PreparedStatement, CallableStatement and ResultSet.
     */
    public static final String profile_sql_statement = "profile_sql_statement";

    public static final String profile_sql_preparedstatement = "profile_sql_preparedstatement";

    public static final String profile_sql_callablestatement = "profile_sql_callablestatement";

    public static final String profile_sql_resultset = "profile_sql_resultset";

    /**
     * AgentConfigValueDef defaults the context, connection and sql pointcut keys to true;
     * enable_reserved_sql_resultset has no same-named field there.
     */
    public static final String enable_reserved_context_pointcut = "enable_reserved_context_pointcut";

    public static final String enable_reserved_connection_pointcut = "enable_reserved_connection_pointcut";

    public static final String enable_reserved_sql_pointcut = "enable_reserved_sql_pointcut";

    public static final String enable_reserved_sql_resultset = "enable_reserved_sql_resultset";

    public static final String enable_sql_pointcut = "enable_sql_pointcut";

    public static final String enable_wrapper_context_jdbc_trace = "enable_wrapper_context_jdbc_trace";

    public static final String jdbc_vendor_wrapper_supers = "jdbc_vendor_wrapper_supers";

    public static final String enable_jdbc_vendor_wrapper = "enable_jdbc_vendor_wrapper";

    public static final String enable_jdbc_bootstrap_wrapper_factory = "enable_jdbc_bootstrap_wrapper_factory";

    /**
     * Connection, statement, preparedstatement, callablestatement and resultset recur in this
     * order across four families: enable_wrapper_, enable_*_trace, auto_*_close and
     * check_*_unclosed, with five keys in each.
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

    public static final String auto_connection_close = "auto_connection_close";

    public static final String auto_statement_close = "auto_statement_close";

    public static final String auto_preparedstatement_close = "auto_preparedstatement_close";

    public static final String auto_callablestatement_close = "auto_callablestatement_close";

    public static final String auto_resultset_close = "auto_resultset_close";

    public static final String check_connection_unclosed = "check_connection_unclosed";

    public static final String check_statement_unclosed = "check_statement_unclosed";

    public static final String check_preparedstatement_unclosed = "check_preparedstatement_unclosed";

    public static final String check_callablestatement_unclosed = "check_callablestatement_unclosed";

    public static final String check_resultset_unclosed = "check_resultset_unclosed";

    public static final String leak_check_finalizer_object_size = "leak_check_finalizer_object_size";

    public static final String enable_non_servlet_thread_jdbc_trace = "enable_non_servlet_thread_jdbc_trace";

    public static final String enable_jdbc_trace_parent = "enable_jdbc_trace_parent";

    public static final String debug_vendor_wrapper = "debug_vendor_wrapper";

    public static final String naming_context_class = "naming_context_class";

    public static final String jdbc_datasource_class = "jdbc_datasource_class";

    public static final String topology_mode = "topology_mode";

    public static final String debug_mode = "debug_mode";

    public static final String trace_oom = "trace_oom";

    public static final String trace_thread = "trace_thread";

    public static final String trace_rmi = "trace_rmi";

    public static final String enable_detect_oom_on_thread = "enable_detect_oom_on_thread";

    public static final String service_guid_urlconnection = "service_guid_urlconnection";

    public static final String non_public_class = "non_public_class";

    public static final String non_public_member = "non_public_member";

    /**
     * Unlike the five-key families above, the leak trace keys cover only connection, statement and
     * resultset.
     */
    public static final String enable_connection_leak_trace = "enable_connection_leak_trace";

    public static final String enable_statement_leak_trace = "enable_statement_leak_trace";

    public static final String enable_resultset_leak_trace = "enable_resultset_leak_trace";

    /**
     * Their defaults in AgentConfigValueDef differ: enable_reserved_service is true and
     * enable_reserved_externalcall is false.
     */
    public static final String enable_reserved_service = "enable_reserved_service";

    public static final String enable_reserved_externalcall = "enable_reserved_externalcall";

    /**
     * The same-named default in AgentConfigValueDef is true.
     */
    public static final String enable_jmx_for_system_resource = "enable_jmx_for_system_resource";

    public static final String enable_mongodb_trace = "enable_mongodb_trace";

    /**
     * Holds the same string as enable_mongodb_trace, so a lookup through either constant uses one
     * and the same key.
     */
    public static final String enable_mongodb_connection_trace = "enable_mongodb_trace";

    public static final String enable_detect_http_incomplete_request = "enable_detect_http_incomplete_request";

    public static final String enable_thread_kill_with_socket_close = "enable_thread_kill_with_socket_close";

    public static final String enable_deploy_event_trace = "enable_deploy_event_trace";

    public static final String enable_deploy_resource_trace = "enable_deploy_resource_trace";

    /**
     * Both keys match String[] defaults in AgentConfigValueDef that start empty.
     */
    public static final String transaction_client_ip_parameter = "transaction_client_ip_parameter";

    public static final String transaction_client_ip_return = "transaction_client_ip_return";

    public static final String object_leak_checker_open = "object_leak_checker_open";

    public static final String object_leak_checker_close = "object_leak_checker_close";

    /**
     * In AgentConfigValueDef the field of this name is a String[] default, not a boolean.
     */
    public static final String service_naming_by_first_method = "service_naming_by_first_method";

    /**
     * All four asynchronous keys match String[] defaults in AgentConfigValueDef that start empty.
     */
    public static final String profile_asynchronous_class = "profile_asynchronous_class";

    public static final String profile_asynchronous_pattern = "profile_asynchronous_pattern";

    public static final String profile_asynchronous_ignore_class = "profile_asynchronous_ignore_class";

    public static final String profile_asynchronous_ignore_pattern = "profile_asynchronous_ignore_pattern";

    /**
     * In AgentConfigValueDef, enable_spring_batch defaults to false, enable_spring_batch_job and
     * enable_spring_batch_step default to true, and both class lists are empty.
     */
    public static final String enable_spring_batch = "enable_spring_batch";
    public static final String enable_spring_batch_job = "enable_spring_batch_job";
    public static final String profile_spring_batch_job_class = "profile_spring_batch_job_class";
    public static final String enable_spring_batch_step = "enable_spring_batch_step";
    public static final String profile_spring_batch_step_class = "profile_spring_batch_step_class";

    /**
     * The field name and its string differ. The string is enable_spring_webflux, the name of the
     * boolean default in AgentConfigValueDef, so matching that key needs this constant, not the
     * text enable_spring_flux.
     */
    public static final String enable_spring_flux = "enable_spring_webflux";
    public static final String enable_reactor = "enable_reactor";
    public static final String enable_async_executor = "enable_async_executor";

    /**
     * enable_redis defaults to false in AgentConfigValueDef; enable_opentelemetry has no
     * same-named field there.
     */
    public static final String enable_redis = "enable_redis";
    public static final String enable_opentelemetry = "enable_opentelemetry";

    /**
     * Both keys default to an empty string in AgentConfigValueDef.
     */
    public static final String kubernetes_cluster = "kubernetes_cluster";
    public static final String kubernetes_namespace = "kubernetes_namespace";

    /**
     * the map of field names in the {@link aries.config.AgentConfigRestartDef}
     */
    public static FieldNameVector names = FieldNameVector.toMap(AgentConfigRestartDef.class);
}
