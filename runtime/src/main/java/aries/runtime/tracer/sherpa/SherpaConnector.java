/*
 * Dispatches Sherpa GUID tagging to optional per-database connectors, each gated by its own Config
 * flag. After a connector runs, the GUID, sequence and instance name it left in ao.jdbc are copied
 * onto the PiSql profile entry.
 */
package aries.runtime.tracer.sherpa;

import aries.base.config.Config;
import aries.lang.profile.PiSql;
import aries.runtime.tracer.ActiveObject;

public class SherpaConnector {

	/**
	 * Any connector may be null; its enable method then does nothing.
	 */
	private final SherpaOracleConnector oracleConnector;
	private final SherpaTiberoConnector tiberoConnector;
	private final SherpaMssqlConnector mssqlConnector;

	private SherpaConnector(final SherpaOracleConnector oracleConnector, final SherpaTiberoConnector tiberoConnector, final SherpaMssqlConnector mssqlConnector) {
		this.oracleConnector = oracleConnector;
		this.tiberoConnector = tiberoConnector;
		this.mssqlConnector = mssqlConnector;
	}

	public static SherpaConnector build(final SherpaOracleConnector oracleConnector, final SherpaTiberoConnector tiberoConnector, final SherpaMssqlConnector mssqlConnector) {
		return new SherpaConnector(oracleConnector, tiberoConnector, mssqlConnector);
	}

	public void enableSherpaOracle(final Object stmt, final ActiveObject ao, final PiSql profSql) {
		if (Config.enable_sherpa_oracle && this.oracleConnector != null) {
			// The Oracle path receives the module flag, while the other two receive profSql.time.
			this.oracleConnector.invoke(stmt, ao, Config._use_module_for_sherpa);
			profSql.guidOrNull = ao.jdbc.guidOrNull;
			profSql.sqlSequence = ao.jdbc.runningSherpaOracleSequence;
			profSql.dbInstanceName = ao.jdbc.runningSherpaOracleInstanceName;
		}
	}

	public void enableSherpaTibero(final Object stmt, final ActiveObject ao, final PiSql profSql) {
		// Unlike the Oracle path, a null statement skips tagging here.
		if (Config.enable_sherpa_tibero && this.tiberoConnector != null && stmt != null) {
			this.tiberoConnector.invoke(stmt, ao, profSql.time);
			// All three databases report through the runningSherpaOracle fields of ao.jdbc. The
			// Oracle and SQL Server connectors reset these on failure, so the profile then gets a
			// null GUID, sequence -1 and an empty name.
			profSql.guidOrNull = ao.jdbc.guidOrNull;
			profSql.sqlSequence = ao.jdbc.runningSherpaOracleSequence;
			profSql.dbInstanceName = ao.jdbc.runningSherpaOracleInstanceName;
		}
	}
	
	public void enableSherpaMssql(final Object stmt, final ActiveObject ao, final PiSql profSql) {
		if (Config.enable_sherpa_mssql && this.mssqlConnector != null && stmt != null) {
			this.mssqlConnector.invoke(stmt, ao, profSql.time);
			profSql.guidOrNull = ao.jdbc.guidOrNull;
			profSql.sqlSequence = ao.jdbc.runningSherpaOracleSequence;
			profSql.dbInstanceName = ao.jdbc.runningSherpaOracleInstanceName;
		}
	}

}
