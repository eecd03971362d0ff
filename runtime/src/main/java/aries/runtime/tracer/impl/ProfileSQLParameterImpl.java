/*
 * Records the bind values of JDBC statements into a JdbcSqlParam holder so they can show in SQL
 * profiles. Each set overload turns its value into text and puts it under the parameter index, or
 * under the parameter name for callable statements. Numbers and booleans are tagged 2 and strings
 * 1. register records the type names of output parameters, and clear empties the holder. Every
 * entry point first checks the inherited isIgnoreJdbcTrace gate, and String values pass through
 * getParameterValue, which re-encodes them and applies the configured length.
 */
package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.ProfileSQLParameter;
import aries.base.sql.JdbcSqlParam;
import aries.base.util.ClassUtility;
import aries.runtime.sql.Types;
import aries.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * {@link ProfileSQLParameter}の実装クラスです。
 */
public class ProfileSQLParameterImpl extends ProfileSQLSuper implements ProfileSQLParameter {

	/**
	 * Caches, per statement class, the reflected _j5_jf_param_ field that register reads the
	 * holder from.
	 */
	private final ConcurrentMap<Class<?>, Field> sqlParameterField = new ConcurrentHashMap<>();

	@Override
	public void set(Object stmt, Object parameter, int parameterIndex, boolean x) {

		// The parameter argument must be a JdbcSqlParam; a null one means the statement has no
		// holder, so nothing is recorded.
		if (ignoreTraceOrNull(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterIndex, Boolean.toString(x), (byte) 2);
	}

	@Override
	public void set(Object stmt, Object parameter, int parameterIndex, int x) {

		if (ignoreTraceOrNull(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterIndex, Integer.toString(x), (byte) 2);
	}

	@Override
	public void set(Object stmt, Object parameter, int parameterIndex, float x) {

		if (ignoreTraceOrNull(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterIndex, Float.toString(x), (byte) 2);
	}

	@Override
	public void set(Object stmt, Object parameter, int parameterIndex, long x) {

		if (ignoreTraceOrNull(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterIndex, Long.toString(x), (byte) 2);
	}

	@Override
	public void set(Object stmt, Object parameter, int parameterIndex, double x) {

		if (ignoreTraceOrNull(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterIndex, Double.toString(x), (byte) 2);
	}

	@Override
	public void set(Object stmt, Object parameter, int parameterIndex, String x) {

		if (ignoreTraceOrNull(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterIndex, getParameterValue(x), (byte) 1);
	}

	@Override
	public void set(Object stmt, Object parameter, int parameterIndex, Object x) {

		if (isIgnoreJdbcTrace()) return;
		// A null value goes through the String overload as the text null, so it still gets
		// encoding and the length setting; any other non-String value is recorded by its
		// toString().
		if ((x == null) && (parameter != null)) {
			set(stmt, parameter, parameterIndex, "null");
		} else if (x instanceof String) {
			set(stmt, parameter, parameterIndex, (String) x);
		} else {
			set(stmt, parameter, parameterIndex, toStringFromObject(x));
		}
	}

	@Override
	public void set(Object cstmt, Object parameter, String parameterName, boolean x) {

		// Named parameters are recorded only while Config.use_callablestatement_parameter_name is
		// on.
		if (ignoreTraceOrUnusedParameterName(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterName, Boolean.toString(x), (byte) 2);
	}

	@Override
	public void set(Object cstmt, Object parameter, String parameterName, int x) {

		if (ignoreTraceOrUnusedParameterName(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterName, Integer.toString(x), (byte) 2);
	}

	@Override
	public void set(Object cstmt, Object parameter, String parameterName, float x) {

		if (ignoreTraceOrUnusedParameterName(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterName, Float.toString(x), (byte) 2);
	}

	@Override
	public void set(Object cstmt, Object parameter, String parameterName, long x) {

		if (ignoreTraceOrUnusedParameterName(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterName, Long.toString(x), (byte) 2);
	}

	@Override
	public void set(Object cstmt, Object parameter, String parameterName, double x) {

		if (ignoreTraceOrUnusedParameterName(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterName, Double.toString(x), (byte) 2);
	}

	@Override
	public void set(Object cstmt, Object parameter, String parameterName, String x) {

		if (ignoreTraceOrUnusedParameterName(parameter)) return;
		((JdbcSqlParam) parameter).put(parameterName, getParameterValue(x), (byte) 1);
	}

	@Override
	public void set(Object cstmt, Object parameter, String parameterName, Object x) {

		if (ignoreTraceOrUnusedParameterName(parameter)) return;
		// Unlike the index form, a null value is put here as null directly and skips
		// getParameterValue.
		if ((x == null) && (parameter != null)) {
			((JdbcSqlParam) parameter).put(parameterName, "null", (byte) 1);
		} else if (x instanceof String) {
			set(cstmt, parameter, parameterName, (String) x);
		} else {
			set(cstmt, parameter, parameterName, toStringFromObject(x));
		}
	}

	@Override
	public void register(Parameter param) {

		if (isIgnoreJdbcTrace()) return;

		try {
			// The holder is read from the statement object given by Parameter.getThis().
			final JdbcSqlParam sqlParameter = getFieldOrNull(param.getThis());
			if (sqlParameter == null) return;
			// Argument 0 is the index or name of the output parameter and argument 1 its type
			// code, which Types.names turns into a name; an Integer 3 with some code yields put(3,
			// thatName, 2).
			Object arg = param.get(0);
			if (arg instanceof Integer) {
				sqlParameter.put(((Integer) arg).intValue(), Types.names.getName(((Integer) param.get(1)).intValue()), (byte) 2);
			}
			// When argument 0 is null, the first String argument is used as the parameter name.
			if (arg == null) {
				arg = param.getFirstString();
			}
			if (arg instanceof String) {
				sqlParameter.put((String) arg, Types.names.getName(((Integer) param.get(1)).intValue()), (byte) 1);
			}
		} catch (Exception e) {
			// A failure such as a type code that is not an Integer is logged and the registration
			// dropped.
			Logger.info("I001", e.getMessage());
		}
	}

	private JdbcSqlParam getFieldOrNull(Object obj) {

		try {
			Class<?> clazz = obj.getClass();
			Field field = sqlParameterField.get(clazz);
			if (field == null) {
				field = ClassUtility.getFieldOrNull(clazz, "_j5_jf_param_");
				sqlParameterField.put(clazz, field);
			}
			// Any failure in finding or reading the field is caught below, so the caller gets null
			// and records nothing.
			return (JdbcSqlParam) field.get(obj);
		} catch (Throwable t) {
			Logger.trace("I001", t);
			return null;
		}
	}

	@Override
	public void clear(Object stmt, Object parameter) {

		if (isIgnoreJdbcTrace() || parameter == null) return;
		((JdbcSqlParam) parameter).clear();
	}

	private boolean ignoreTraceOrNull(Object parameter) {

		return isIgnoreJdbcTrace() || (parameter == null);
	}

	/**
	 * Object を String に変換します。変換できないオブジェクトは <code>"null"</code> を返します。
	 */
	private String toStringFromObject(Object x) {

		if (x == null) return "null";
		try {
			return x.toString();
		} catch (Exception e) {
			return "null";
		}
	}

	private String getParameterValue(String x) {

		String ret = encoding(x);
		// Only a null input reaches this branch; the length setting is read from ConfigCache on
		// each call.
		if (ret == null) return "null";
		return StringUtils.ellipsisIncludeOriginalValueLength(ret, ConfigCache.getInt("sql_profile_bind_param_length"));
	}

	private String encoding(String x) {

		if (x == null) return x;
		// For any encoding other than UTF-8, the string is turned into bytes of that charset and
		// back into a String with the platform default charset; an unknown charset name is logged
		// and the input returned unchanged.
		if (!"UTF-8".equals(ConfigCache.getValue("sql_parameter_encoding"))) {
			try {
				return new String(x.getBytes(ConfigCache.getValue("sql_parameter_encoding")));
			} catch (UnsupportedEncodingException e) {
				Logger.info("I001", e.getMessage());
			}
		}
		return x;
	}

	private boolean ignoreTraceOrUnusedParameterName(Object parameter) {

		return ignoreTraceOrNull(parameter) || !Config.use_callablestatement_parameter_name;
	}
}
