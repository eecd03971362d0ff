package aries.runtime;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.util.StringUtils;

/**
 * 런타임 모듈이 참조하는 설정 값. 에이전트가 꺼져 있으면 추적 관련 값은 모두 꺼진 것으로 본다.
 */
public class StrictAssociateConfigValue extends StrictAssociateBaseConfigValue {
	private StrictAssociateConfigValue() {
	}

	/*************** PLC / Recursive Call ***************/
	public static boolean enablePLC() {
		return enable() && Config.limit_number_of_active_service >= 0;
	}

	public static int getRecursiveCallMaxCount() {
		return ConfigCache.getInt("recursive_call_max_count");
	}

	public static boolean enableRecursiveCallStackTrace() {
		return ConfigCache.getBoolean("enable_recursive_call_stacktrace");
	}

	public static int getRecursiveCallStackTraceSize() {
		return ConfigCache.getInt("recursive_call_stacktrace_size");
	}

	/*************** SQL ***************/
	public static boolean ignoreProfileSql(int sqlHash) {
		return Configure.getInstance().getIgnoreProfileSqlHash().contains(sqlHash);
	}

	public static boolean ignoreSqlTraceServiceHash(int serviceHash) {
		return Configure.getInstance().getIgnoreSqlTraceServiceHash().contains(serviceHash);
	}

	public static boolean enableNonServletThreadJdbcTrace() {
		return enableSqlTrace() && ConfigCache.getBoolean("enable_non_servlet_thread_jdbc_trace");
	}

	public static boolean isDebugConnectionOpen() {
		return enable() && ConfigCache.getBoolean("debug_connection_open");
	}

	public static boolean isProfileIgnoreConnection() {
		return Config.profile_ignore_connection;
	}

	public static boolean isRollbackUncommitedClose() {
		return Config.rollback_uncommited_close;
	}

	public static boolean isIgnoreRollbackUncommitedError() {
		return Config.ignore_rollback_uncommited_error;
	}

	public static boolean isTraceForConnection() {
		return enable() && Config.enable_connection_trace;
	}

	public static boolean isTraceForConnectionUrl() {
		return enable() && Config.enable_connection_url_trace;
	}

	public static boolean isTraceForStatement() {
		return enableSqlTrace() && Config.enable_statement_trace;
	}

	public static boolean isTraceForPreparedStatement() {
		return enableSqlTrace() && Config.enable_preparedstatement_trace;
	}

	public static boolean isTraceForCallableStatement() {
		return enableSqlTrace() && Config.enable_callablestatement_trace;
	}

	public static boolean isTraceForResultSet() {
		return enableSqlTrace() && Config.enable_resultset_trace;
	}

	public static boolean isJdbcVendorWrapper() {
		return enable() && Config.enable_jdbc_vendor_wrapper;
	}

	public static boolean isVendorWrapperStatement() {
		return isJdbcVendorWrapper() && Config.enable_wrapper_statement;
	}

	public static boolean isVendorWrapperPreparedStatement() {
		return isJdbcVendorWrapper() && Config.enable_wrapper_preparedstatement;
	}

	public static boolean isVendorWrapperCallableStatement() {
		return isJdbcVendorWrapper() && Config.enable_wrapper_callablestatement;
	}

	public static boolean isVendorWrapperResultSet() {
		return isJdbcVendorWrapper() && Config.enable_wrapper_resultset;
	}

	public static boolean checkUnclosedConnection() {
		return enable() && Config.check_connection_unclosed;
	}

	public static boolean checkUnclosedStatement() {
		return enable() && Config.check_statement_unclosed;
	}

	public static boolean checkUnclosedPreparedStatement() {
		return enable() && Config.check_preparedstatement_unclosed;
	}

	public static boolean checkUnclosedCallableStatement() {
		return enable() && Config.check_callablestatement_unclosed;
	}

	public static boolean checkUnclosedResultSet() {
		return enable() && Config.check_resultset_unclosed;
	}

	public static boolean autoCloseForConnection() {
		return enable() && Config.auto_connection_close;
	}

	public static boolean autoCloseForStatement() {
		return enable() && Config.auto_statement_close;
	}

	public static boolean autoCloseForPreparedStatement() {
		return enable() && Config.auto_preparedstatement_close;
	}

	public static boolean autoCloseForCallableStatement() {
		return enable() && Config.auto_callablestatement_close;
	}

	public static boolean autoCloseForResultSet() {
		return enable() && Config.auto_resultset_close;
	}

	/*************** JMX DataSource ***************/
	public static String getDatasourceJmxServer() {
		return ConfigCache.getValue("datasource_jmx_server");
	}

	// jmx_host 가 없으면 jmx_ip 를 쓴다.
	public static String getJmxHost() {
		final String host = ConfigCache.getValue("jmx_host");
		return StringUtils.isNotNone(host) ? host : ConfigCache.getValue("jmx_ip");
	}

	public static String getJmxPort() {
		return ConfigCache.getValue("jmx_port");
	}

	public static String getJmxUser() {
		return ConfigCache.getValue("jmx_user");
	}

	public static String getJmxPassword() {
		return ConfigCache.getValue("jmx_password");
	}

	public static String getJmxServerNameForJeus() {
		return ConfigCache.getValue("jmx_server_name_for_jeus");
	}

	public static boolean statisticsEnabledForJboss() {
		return ConfigCache.getBoolean("statistics_enabled_for_jboss");
	}
}
