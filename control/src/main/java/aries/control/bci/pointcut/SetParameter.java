/*
 * Holds a set of JDBC parameter-setting method signatures, each a name followed by a JVM
 * descriptor, and answers whether a given method is one of them. The set is static and filled on
 * first getInstance(), with configuration deciding which groups are added. target() compares a
 * MethodWrapper's full descriptor against it.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.util.StringSetWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class SetParameter {
	/**
	 * Static and shared by every caller; put() and initialize() both add to this one set.
	 */
	private static final StringSetWrapper parameter = new StringSetWrapper();

	private SetParameter() {
		initialize();
	}

	/**
	 * The holder idiom: INSTANCE, and so the first initialize() and its configuration reads,
	 * happen only when getInstance() is first called.
	 */
	private static class SingletonHelper {
		private static final SetParameter INSTANCE = new SetParameter();
	}

	public static SetParameter getInstance() {
		return SingletonHelper.INSTANCE;
	}

	/**
	 * Only adds entries and removes none, so calling it again after a configuration change leaves
	 * entries from earlier calls in place. Example: setInt(int, int) is stored as "setInt(II)V".
	 */
	public void initialize() {
		parameter.put("setNull(II)V");
		parameter.put("setBoolean(IZ)V");
		parameter.put("setByte(IB)V");
		parameter.put("setShort(IS)V");
		parameter.put("setInt(II)V");
		parameter.put("setLong(IJ)V");
		parameter.put("setFloat(IF)V");
		parameter.put("setDouble(ID)V");
		parameter.put("setBigDecimal(ILjava/math/BigDecimal;)V");
		parameter.put("setObject(ILjava/lang/Object;)V");
		parameter.put("setObject(ILjava/lang/Object;I)V");
		parameter.put("setObject(ILjava/lang/Object;II)V");
		parameter.put("setString(ILjava/lang/String;)V");
		parameter.put("setDate(ILjava/sql/Date;)V");
		parameter.put("setTime(ILjava/sql/Time;)V");
		parameter.put("setTimestamp(ILjava/sql/Timestamp;)V");
		parameter.put("setBlob(ILjava/sql/Blob;)V");
		parameter.put("setClob(ILjava/sql/Clob;)V");
		parameter.put("setURL(ILjava/net/URL;)V");
		parameter.put("setNString(ILjava/lang/String;)V");
		// With "disable_sqltype_parameter" on, the SQLType, Calendar, stream, length and
		// registerOutParameter variants are left out.
		if (!ConfigCache.getBoolean("disable_sqltype_parameter")) {
			parameter.put("setNull(IILjava/lang/String;)V");
			parameter.put("setObject(ILjava/lang/Object;Ljava/sql/SQLType;)V");
			parameter.put("setObject(ILjava/lang/Object;Ljava/sql/SQLType;I)V");
			parameter.put("setDate(ILjava/sql/Date;Ljava/util/Calendar;)V");
			parameter.put("setTime(ILjava/sql/Time;Ljava/util/Calendar;)V");
			parameter.put("setTimestamp(ILjava/sql/Timestamp;Ljava/util/Calendar;)V");
			parameter.put("setBlob(ILjava/io/InputStream;)V");
			parameter.put("setBlob(ILjava/io/InputStream;J)V");
			parameter.put("setClob(ILjava/io/Reader;)V");
			parameter.put("setClob(ILjava/io/Reader;J)V");
			parameter.put("registerOutParameter(II)V");
			parameter.put("registerOutParameter(III)V");
			parameter.put("registerOutParameter(IILjava/lang/String;)V");
			parameter.put("registerOutParameter(ILjava/sql/SQLType;)V");
			parameter.put("registerOutParameter(ILjava/sql/SQLType;I)V");
			parameter.put("registerOutParameter(ILjava/sql/SQLType;Ljava/lang/String;)V");
		}
		// The name-keyed variants are added only when "use_callablestatement_parameter_name" is
		// true.
		setCallableStatementParameter(ConfigCache.getBoolean("use_callablestatement_parameter_name"));
	}

	/**
	 * Same overloads as above, but the first parameter is a String name instead of an int index,
	 * as in "setInt(Ljava/lang/String;I)V". The SQLType flag gates its extra group the same way.
	 */
	private void setCallableStatementParameter(boolean useCallableStatementParameterName) {
		if (!useCallableStatementParameterName) {
			return;
		}
		parameter.put("setNull(Ljava/lang/String;I)V");
		parameter.put("setByte(Ljava/lang/String;B)V");
		parameter.put("setBoolean(Ljava/lang/String;Z)V");
		parameter.put("setShort(Ljava/lang/String;S)V");
		parameter.put("setInt(Ljava/lang/String;I)V");
		parameter.put("setFloat(Ljava/lang/String;F)V");
		parameter.put("setLong(Ljava/lang/String;J)V");
		parameter.put("setDouble(Ljava/lang/String;D)V");
		parameter.put("setBigDecimal(Ljava/lang/String;Ljava/math/BigDecimal;)V");
		parameter.put("setObject(Ljava/lang/String;Ljava/lang/Object;)V");
		parameter.put("setObject(Ljava/lang/String;Ljava/lang/Object;I)V");
		parameter.put("setObject(Ljava/lang/String;Ljava/lang/Object;II)V");
		parameter.put("setString(Ljava/lang/String;Ljava/lang/String;)V");
		parameter.put("setDate(Ljava/lang/String;Ljava/sql/Date;)V");
		parameter.put("setTime(Ljava/lang/String;Ljava/sql/Time;)V");
		parameter.put("setTimestamp(Ljava/lang/String;Ljava/sql/Timestamp;)V");
		parameter.put("setURL(Ljava/lang/String;Ljava/net/URL;)V");
		parameter.put("setNString(Ljava/lang/String;Ljava/lang/String;)V");
		if (!ConfigCache.getBoolean("disable_sqltype_parameter")) {
			parameter.put("setObject(Ljava/lang/String;Ljava/lang/Object;Ljava/sql/SQLType;)V");
			parameter.put("setObject(Ljava/lang/String;Ljava/lang/Object;Ljava/sql/SQLType;I)V");
			parameter.put("registerOutParameter(Ljava/lang/String;I)V");
			parameter.put("registerOutParameter(Ljava/lang/String;II)V");
			parameter.put("registerOutParameter(Ljava/lang/String;ILjava/lang/String;)V");
			parameter.put("registerOutParameter(Ljava/lang/String;Ljava/sql/SQLType;)V");
			parameter.put("registerOutParameter(Ljava/lang/String;Ljava/sql/SQLType;I)V");
			parameter.put("registerOutParameter(Ljava/lang/String;Ljava/sql/SQLType;Ljava/lang/String;)V");
		}
	}

	/**
	 * Adds one more signature at runtime; it must use the same name-plus-descriptor form to match.
	 */
	public void put(String method) {
		parameter.put(method);
	}

	/**
	 * Exact membership test on the full signature string, so "setInt" alone or a different
	 * descriptor does not match.
	 */
	public boolean target(String name) {
		return parameter.contains(name);
	}

	/**
	 * Builds the lookup key from the method's full descriptor, so overloads are told apart.
	 */
	public boolean target(MethodWrapper mw) {
		return target(mw.getFullDescriptor());
	}
}
