/*
 * Answers feature switches from Config fields and ConfigCache lookups. Switches that call enable()
 * are off whenever Config.enable or JavaAgent.enable() is false. The datasource, wrapper-context
 * JDBC and debug-list lookups ignore that master switch.
 */
package aries.base;

import aries.base.config.AgentBaseConfigValueDef;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.util.StringSet;

public class StrictAssociateBaseConfigValue {
	protected StrictAssociateBaseConfigValue() {
	}

	public static boolean enable() {
		return Config.enable && JavaAgent.enable();
	}

	public static boolean enableSqlTrace() {
		return enable() && Config.enable_sql_trace;
	}

	public static boolean enableDataSourceTrace() {
		return ConfigCache.getBoolean("enable_datasource_trace", AgentBaseConfigValueDef.enable_datasource_trace);
	}

	/**
	 * A missing or empty set matches no class name.
	 */
	public static boolean isJdbcDataSourceClass(final String name) {
		final StringSet stringSet = ConfigCache.getStringSet("jdbc_datasource_class", AgentBaseConfigValueDef.jdbc_datasource_class);
		return stringSet != null &&
				stringSet.isEmpty() == false &&
				stringSet.contains(name);
	}

	public static boolean enableWrapperContextJdbcTrace() {
		return ConfigCache.getBoolean("enable_wrapper_context_jdbc_trace", false);
	}

	public static boolean enableDebugMode() {
		return enable() && ConfigCache.getBoolean("debug_mode", false);
	}

	public static boolean enableDebugParam() {
		return enable() && ConfigCache.getBoolean("debug_param", false);
	}

	public static String[] getDebugClasses() {
		return ConfigCache.getValues("debug_class");
	}

	public static String[] getDebugMethods() {
		return ConfigCache.getValues("debug_method");
	}

	public static String[] ignoreDebugClass() {
		return ConfigCache.getValues("ignore_debug_class");
	}

	public static String[] ignoreDebugMethod() {
		return ConfigCache.getValues("ignore_debug_method");
	}

	public static boolean enableTopologyMode() {
		return enable() && Config.topology_mode;
	}

	/**
	 * socket_dump turns on both directions at once, while socket_read_dump and socket_write_dump
	 * each turn on one.
	 */
	private static boolean dumpSocket() {
		return enable() && Config.socket_dump;
	}

	public static boolean dumpSocketRead() {
		return dumpSocket() || (enable() && Config.socket_read_dump);
	}

	public static boolean dumpSocketWrite() {
		return dumpSocket() || (enable() && Config.socket_write_dump);
	}

}
