/*
 * Decides how each JDBC statement, prepared statement, callable statement, result set and
 * connection is wrapped for profiling. Each wrap checks its reserved flag first and returns inner.
 * It then returns a Delegated* wrapper when tracing for that type is on. Otherwise, if vendor
 * wrapping is enabled, it builds a class generated per driver class from template bytecode and
 * initialises an instance. Generated classes are cached in the inherited wrapperClass map by
 * driver class name, and any build or init failure falls back to the unwrapped object.
 */
package aries.runtime.wrap;

import aries.base.IWrapperFactory;
import aries.base.bci.AsmBootstrapWrapperBuilder;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;
import aries.base.sql.ICallableStatementJWP;
import aries.base.sql.IConnectionJWP;
import aries.base.sql.IPreparedStatementJWP;
import aries.base.sql.IResultSetJWP;
import aries.base.sql.IStatementJWP;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.profile.PiDbMessage;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.tracer.sql.DelegatedCallableStatement;
import aries.runtime.tracer.sql.DelegatedPreparedStatement;
import aries.runtime.tracer.sql.DelegatedResultSet;
import aries.runtime.tracer.sql.DelegatedStatement;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class WrapperFactoryImpl extends AbstractWrapperFactory implements IWrapperFactory {

	/**
	 * Read once at construction; it selects the template package and the builder used for every
	 * generated class.
	 */
	private final boolean enableBootstrapWrapperFactory = ConfigCache.getBoolean("enable_jdbc_bootstrap_wrapper_factory");

	public WrapperFactoryImpl() {
		initialize();
	}

	private void initialize() {
		Logger.info("I001", "Profile WrapperFactoryImpl implements WrapperFactory" + "(" + enableBootstrapWrapperFactory + ")");
	}

	/**
	 * Synchronized on the factory, so each driver class is generated at most once. A build that
	 * gives null is turned into ClassNotFoundException, which every caller catches.
	 */
	private synchronized Class<?> getWrapperObject(String baseWrapperClass, Object inner) throws ClassNotFoundException, IOException {

		final String className = inner.getClass().getName();
		Class<?> clazz = wrapperClass.get(className);
		if (clazz != null) {
			return clazz;
		}

		clazz = wrapperClass.get(className);
		if (clazz != null) {
			return clazz;
		}

		// With the bootstrap flag, "aries.runtime.wrap.StatementJWP" is loaded as
		// "aries.base.wrap.StatementJWP" instead.
		byte[] byteCode = getClassByteCode(WrapperFactoryImpl.class, enableBootstrapWrapperFactory ? baseWrapperClass.replace("aries.runtime.wrap.", "aries.base.wrap.") : baseWrapperClass);
		clazz = getWrapperObjectOrNull(inner, byteCode);
		if (clazz == null) {
			throw new ClassNotFoundException("fail to build " + className);
		}

		synchronized (wrapperClass) {
			wrapperClass.put(className, clazz);
		}
		Logger.info("I025", "Vendor Wrapper " + className);
		return clazz;
	}

	private Class<?> getWrapperObjectOrNull(Object inner, byte[] byteCode) {
		try {
			// The generated class is named after the driver class plus "JWP", e.g.
			// "com.x.T4CStatement" becomes "com.x.T4CStatementJWP".
			String targetClass = inner.getClass().getName() + "JWP";

			if (enableBootstrapWrapperFactory) {
				return AsmBootstrapWrapperBuilder.getWrapper(targetClass, byteCode, inner);
			}
			return AsmWrapperBuilder.getWrapperOrNull(targetClass, byteCode, inner);

		} catch (Exception e) {
			// Builder exceptions are logged and reported as null, which getWrapperObject turns
			// into ClassNotFoundException.
			Logger.info("I001", e);
			return null;
		}
	}

	@Override
	public Statement wrap(Statement inner, Connection proxyConnection, CommitChecker commitChecker,
			ConnectionObject parent) {
		if (Config.enable_reserved_sql_statement) {
			return inner;
		}

		// The status code is set only after the reserved check and before the null check, so a
		// null inner still marks the statement as opening.
		ACTIVE_OBJECT_METER.setStatusCode(ActiveServiceStatusCodeDef.DB_STATEMENT_OPEN);

		if (inner != null && StrictAssociateConfigValue.isTraceForStatement()) {
			return new DelegatedStatement(inner, proxyConnection, commitChecker, parent);
		}

		if (inner == null || !StrictAssociateConfigValue.isVendorWrapperStatement()) {
			return inner;
		}

		try {
			// newInstance creates an uninitialised wrapper; init must run before it is returned,
			// and a failure in either returns the original statement.
			IStatementJWP statementJWP = (IStatementJWP) getWrapperObject(StatementJWP.class.getName(), inner).newInstance();
			statementJWP.init(inner, proxyConnection, commitChecker, parent);
			return statementJWP;
		} catch (Throwable t) {
			Logger.info("B014", "WrapperFactoryImpl.wrap(Statement) = " + inner.getClass().getName());
			Logger.debug("B014", t);
			return inner;
		}
	}

	@Override
	public PreparedStatement wrap(PreparedStatement inner, String query, Connection proxyConnection,
			CommitChecker commitChecker, ConnectionObject parent) {
		if (Config.enable_reserved_sql_preparedstatement) {
			return inner;
		}

		ACTIVE_OBJECT_METER.setStatusCode(ActiveServiceStatusCodeDef.DB_PREPARING);

		if (inner != null && StrictAssociateConfigValue.isTraceForPreparedStatement()) {
			return new DelegatedPreparedStatement(inner, query, proxyConnection, commitChecker, parent);
		}

		if (inner == null || !StrictAssociateConfigValue.isVendorWrapperPreparedStatement()) {
			return inner;
		}

		try {
			IPreparedStatementJWP statementJWP
					= (IPreparedStatementJWP) getWrapperObject(PreparedStatementJWP.class.getName(), inner).newInstance();
			statementJWP.init(inner, query, proxyConnection, commitChecker, parent);
			return statementJWP;
		} catch (Throwable t) {
			Logger.info("B015", "WrapperFactoryImpl.wrap(PreparedStatement) = " + inner.getClass().getName());
			Logger.debug("B015", t);
			return inner;
		}
	}

	@Override
	public CallableStatement wrap(CallableStatement inner, String query, Connection proxyConnection,
			CommitChecker commitChecker, ConnectionObject parent) {

		if (Config.enable_reserved_sql_callablestatement) {
			return inner;
		}

		// Uses the same preparing status as prepared statements.
		ACTIVE_OBJECT_METER.setStatusCode(ActiveServiceStatusCodeDef.DB_PREPARING);

		if (inner != null && StrictAssociateConfigValue.isTraceForCallableStatement()) {
			return new DelegatedCallableStatement(inner, query, proxyConnection, commitChecker, parent);
		}

		if (inner == null || !StrictAssociateConfigValue.isVendorWrapperCallableStatement()) {
			return inner;
		}

		try {
			ICallableStatementJWP statementJWP
					= (ICallableStatementJWP) getWrapperObject(CallableStatementJWP.class.getName(), inner).newInstance();
			statementJWP.init(inner, query, proxyConnection, commitChecker, parent);
			return statementJWP;
		} catch (Throwable t) {
			Logger.info("B016", "WrapperFactoryImpl.wrap(CallableStatement) = " + inner.getClass().getName());
			Logger.debug("B016", t);
			return inner;
		}
	}

	@Override
	public ResultSet wrap(ResultSet inner, Statement parent, ConnectionObject connectionObject) {

		// Unlike the statement wraps, no status code is set for result sets.
		if (Config.enable_reserved_sql_resultset) {
			return inner;
		}

		if (inner != null && StrictAssociateConfigValue.isTraceForResultSet()) {
			return new DelegatedResultSet(inner, parent);
		}

		if (inner == null || !StrictAssociateConfigValue.isVendorWrapperResultSet()) {
			return inner;
		}

		try {
			IResultSetJWP resultSetJWP = (IResultSetJWP) getWrapperObject(ResultSetJWP.class.getName(), inner).newInstance();
			resultSetJWP.init(inner, parent);
			return resultSetJWP;
		} catch (Throwable t) {
			Logger.info("B013", "WrapperFactoryImpl.wrap(ResultSet) = " + inner.getClass().getName());
			Logger.debug("B013", t);
			return inner;
		}
	}

	@Override
	IConnectionJWP createWrapperOrNull(Connection inner, Stat stat, boolean alias, PiDbMessage dbMessage) {
		// Returning null makes the base class hand back the unwrapped connection.
		if (!Config.enable_wrapper_connection) {
			return null;
		}
		try {
			final IConnectionJWP connectionJWP
					= (IConnectionJWP) getWrapperObject(ConnectionJWP.class.getName(), inner).newInstance();
			// A null Stat gives the wrapper an empty name.
			connectionJWP.init(inner, alias, stat != null ? stat.name : "", dbMessage);

			return connectionJWP;
		} catch (Throwable t) {
			Logger.info("B017", "WrapperFactoryImpl.createWrapperOrNull() = " + inner.getClass().getName());
			Logger.debug("B017", t);
			return null;
		}
	}

}
