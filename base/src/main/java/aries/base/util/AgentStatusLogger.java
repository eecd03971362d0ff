/*
 * Writes the agent's effective configuration, environment, bucket sizes and JVM boot details to
 * the agent log, mostly one setting per line under message code I001, so a running setup can be
 * checked from the log alone. printAgentInfo also has a side effect: when OpenTelemetry is
 * enabled, it copies related ConfigCache values into system properties partway through its
 * logging. Values come straight from ConfigCache, SystemProperty and JvmInfo, and nothing is
 * cached here. Strings that hold many values, such as class paths, are split on the platform path
 * separator and logged one element per line.
 */
package aries.base.util;

import aries.base.config.ConfigCache;
import aries.base.jvm.JvmInfo;
import aries.base.jvm.JvmItemVO;
import aries.base.jvm.JvmModel;
import aries.base.log.Logger;
import aries.base.status.HostName;
import aries.util.JMXManagementFactory;
import aries.util.SystemEnv;
import aries.util.SystemProperty;

import java.io.File;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A collection utility class to output agent information to a log file so that
 * it can be checked.
 */
public class AgentStatusLogger {

    private AgentStatusLogger() {
    }

    public static void printAgentInfo() {
        Logger.info("I001", "Data Server address : " + ConfigCache.getValue("server_address"));
        Logger.info("I001", "Data Server port : " + ConfigCache.getInt("server_port"));

        Logger.info("I001", "Domain ID : " + ConfigCache.getShort("domain_id"));
        Logger.info("I001", "Instance ID : " + ConfigCache.getShort("inst_id"));
        // The source-text and instance-array lines appear only when they hold something, which
        // keeps the log short for the usual single-ID setup.
        if (!AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT.isEmpty()) {
            Logger.info("I001", "Instance ID Source Text : " + AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT);
        }
        if (ConfigCache.getValues("inst_id_array").length > 0) {
            Logger.info("I001", "Instance ID Array : " + Arrays.toString(ConfigCache.getValues("inst_id_array")));
        }

        // Called from here, so the OpenTelemetry properties are set whenever agent info is printed
        // and are logged alongside it.
        setOpenTelemetry();

        Logger.info("I001", "Config Dir : " + ConfigCache.getValue("config_dir"));
        Logger.info("I001", "Log dir : " + ConfigCache.getValue("log_dir"));
        Logger.info("I001", "Log file : " + Logger.getFileName());
        Logger.info("I001", "Log encoding : " + ConfigCache.getValue("log_encoding"));
        Logger.info("I001", "Log rotation : " + ConfigCache.getBoolean("log_rotation"));
        Logger.info("I001", "Log max age  : " + ConfigCache.getShort("log_max_age"));
        Logger.info("I001", "Log level : " + ConfigCache.getByte("log_level"));

        Logger.info("I001", "Debug mode : " + ConfigCache.getBoolean("debug_mode"));
        Logger.info("I001", "Dump mode : " + ConfigCache.getBoolean("dump_mode"));
        Logger.info("I001", "Dump dir : " + ConfigCache.getValue("dump_dir"));
        Logger.info("I001", "Service dump dir : " + ConfigCache.getValue("service_dump_dir"));
    }

    private static void setOpenTelemetry()
    {
        // Nothing is set or logged unless enable_opentelemetry is true.
        if (!ConfigCache.getBoolean("enable_opentelemetry")) {
            return;
        }

        SystemProperty.setProperty("otel.resource.attributes", getResourceAttributes());
        SystemProperty.setProperty("otel.exporter.otlp.endpoint", getExporterOtlpEndpoint());

        // The system property names are the config keys with underscores turned into dots, e.g.
        // otel_instrumentation_methods_return_include becomes
        // otel.instrumentation.methods.return.include.
        String otelMethodParameter = "otel_instrumentation_methods_parameter_include".replace('_', '.');
        String otelMethodReturn = "otel_instrumentation_methods_return_include".replace('_', '.');

        SystemProperty.setProperty(otelMethodParameter, ConfigCache.getValue("otel_instrumentation_methods_parameter_include"));
        SystemProperty.setProperty(otelMethodReturn, ConfigCache.getValue("otel_instrumentation_methods_return_include"));

        // The cookie settings are copied under the same names as their config keys, without
        // renaming.
        SystemProperty.setProperty("expire_date_for_wmonid_cookie", ConfigCache.getValue("expire_date_for_wmonid_cookie"));
        SystemProperty.setProperty("append_attribute_for_wmonid_cookie", ConfigCache.getValue("append_attribute_for_wmonid_cookie"));
        SystemProperty.setProperty("enable_secure_for_wmonid_cookie", ConfigCache.getValue("enable_secure_for_wmonid_cookie"));
        SystemProperty.setProperty("enable_http_only_for_wmonid_cookie", ConfigCache.getValue("enable_http_only_for_wmonid_cookie"));

        // The attributes and endpoint are rebuilt for logging, so getServiceName and the host name
        // lookup run a second time.
        Logger.info("I001", "otel.resource.attributes=" + getResourceAttributes());
        Logger.info("I001", "otel.exporter.otlp.endpoint=" + getExporterOtlpEndpoint());
        Logger.info("I001", String.format("%s=%s", otelMethodParameter, ConfigCache.getValue("otel_instrumentation_methods_parameter_include")));
        Logger.info("I001", String.format("%s=%s", otelMethodReturn, ConfigCache.getValue("otel_instrumentation_methods_return_include")));
    }

    private static String getResourceAttributes()
    {
        // Builds a comma-separated key=value list of service name, domain ID and instance ID; with
        // otel_service_name_source set to inst_id, domain 714 and instance 42, the three values
        // are 42, 714 and 42.
        return "service.name=" + getServiceName()
                + ",jennifer.domain_id=" + ConfigCache.getShort("domain_id")
                + ",jennifer.inst_id=" + ConfigCache.getShort("inst_id");
    }

    private static String getServiceName()
    {
        // Any source setting other than inst_id falls back to the host name.
        if (ConfigCache.getValue("otel_service_name_source").equals("inst_id")) {
            return String.valueOf(ConfigCache.getShort("inst_id"));
        }

        return HostName.getInstance().getHostName();
    }

    private static String getExporterOtlpEndpoint()
    {
        return String.format("http://%s:%d", ConfigCache.getValue("server_address"), ConfigCache.getInt("server_grpc_port"));
    }

    public static void printBucketSize() {
        Logger.info("I001", "max bucket size of collection : " + ConfigCache.getInt("max_bucket_size_of_collection"));
        Logger.info("I001", "max bucket size of socket : " + ConfigCache.getInt("max_bucket_size_of_socket"));
        Logger.info("I001", "max bucket size of file : " + ConfigCache.getInt("max_bucket_size_of_file"));
    }

    public static void printEnv(String hostName) {
        Logger.info("I001", "System Environment Information");
        Logger.info("I001", " Java Home : " + SystemProperty.JAVA_HOME);
        Logger.info("I001", " Java ClassPath :");
        // The class path is printed one entry per line with a two-space indent.
        printFormat(SystemProperty.JAVA_CLASS_PATH, "  ");
        Logger.info("I001", " Java Vendor : " + SystemProperty.JAVA_VENDOR);
        Logger.info("I001", " Java Version : " + SystemProperty.JAVA_VERSION);
        Logger.info("I001", " Java VM Name : " + SystemProperty.JAVA_VM_NAME);
        Logger.info("I001", " Java VM Vendor : " + SystemProperty.JAVA_VM_VENDOR);
        Logger.info("I001", " Java VM Version : " + SystemProperty.JAVA_VM_VERSION);
        Logger.info("I001", " Available Processors : " + JMXManagementFactory.getAvailableProcessors());
        Logger.info("I001", " Host Name : " + hostName);
        Logger.info("I001", " Host Name from ENV : " + SystemEnv.getSetting(ConfigCache.getValue("hostname_from_env")));
        Logger.info("I001", " OS Name : " + SystemProperty.OS_NAME);
        Logger.info("I001", " OS Arch : " + SystemProperty.OS_ARCH);
        Logger.info("I001", " OS Version : " + SystemProperty.OS_VERSION);

        // These two properties are not always defined, so they go through printSystemProperties,
        // which skips absent keys.
        printSystemProperties(new String[] { "sun.boot.class.path", "jboss.modules.system.pkgs" });
    }

    private static void printFormat(String value, String prefix)
    {
        // File.pathSeparator is a colon on Unix-like systems and a semicolon on Windows, and
        // neither is special in the regular expression that split takes; a string with no
        // separator is logged as one line.
        String[] split = value.split(File.pathSeparator);
        for (String str : split) {
            Logger.info("I001", prefix + str);
        }
    }

    private static void printSystemProperties(String[] keys)
    {
        try {
            for (String key : keys) {
                // Reading a system property can throw AccessControlException under a security
                // manager.
                String value = System.getProperty(key);
                if (value != null) {
                    Logger.info("I026", key + " : ");
                    printFormat(value, " ");
                }
            }
        } catch (AccessControlException accessControlException) {
            // The exception ends the whole loop, so keys after the denied one are not printed; it
            // is traced rather than logged at info.
            Logger.trace("D013", accessControlException.getMessage());
            return;
        }
    }

    public static void printJvm() {
        JvmInfo jvmInfo = new JvmInfo();

        try {
            // Any failure while collecting or walking the JVM status is logged at info and ends
            // the printout; entries already logged stay.
            JvmModel jvmModel = jvmInfo.getBootStatus();

            for (Map.Entry<String, List<JvmItemVO>> entry : jvmModel.getJvmInfo().entrySet()) {
                Logger.info("I001", entry.getKey());

                List<JvmItemVO> items = entry.getValue();
                for (JvmItemVO item : items) {
                    printJvmItem(item);
                }
            }

        } catch (Exception e) {
            Logger.info("I001", e);
        }
    }

    private static void printJvmItem(JvmItemVO item)
    {
        // Items flagged for output formatting get a header line followed by their value on
        // indented lines; other items print name and value on one line.
        if (item.useOutputFormat()) {
            Logger.info("I001", " " + item.getName() + " : ");
            Object value = item.getValue();
            if (value instanceof List) {
                // List values are cast to strings and printed one per line.
                List<String> list = (List<String>) value;
                for (String v : list) {
                    Logger.info("I001", "  " + v);
                }
            } else {
                // A non-empty description is appended straight after the value with no space, and
                // the result is split on the path separator like a class path.
                printFormat(value.toString() + ((item.getDesc() != null && !item.getDesc().isEmpty()) ? item.getDesc() : ""), "  ");
            }
        } else {
            Logger.info("I001", " " + item.getName() + " : " + item.getValue().toString());
        }
    }
}
