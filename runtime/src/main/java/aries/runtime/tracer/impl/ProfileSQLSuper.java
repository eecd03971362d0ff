/*
 * Shared base for the SQL profilers: it gates work on the trace settings and attaches
 * LeakCheckObject records to JDBC objects through a reflected field, caching that Field per class.
 */
package aries.runtime.tracer.impl;

import aries.base.config.Config;
import aries.base.log.Logger;
import aries.base.sql.LeakCheckObject;
import aries.base.util.ClassUtility;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ProfileSQLSuper {

	/**
	 * Keyed by class alone, so the Field first cached for a class is returned whatever field name
	 * is asked for later.
	 */
	private final ConcurrentMap<Class<?>, Field> leakCheckField = new ConcurrentHashMap<>();
	final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	LeakCheckObject createLeakCheckObjectOrNull(Object hash, short method, ActiveObject activeObject) {

		try {
			LeakCheckObject object = new LeakCheckObject(method);

			Class<?> clazz = hash.getClass();
			// A failure to set the field is logged inside and the object is still returned; a null
			// hash fails here and yields null.
			setIfAbsentField(hash, clazz, object);
			object.className = clazz.getName();
			object.txid = activeObject.txid;
			object.serviceHash = activeObject.serviceHash;
			return object;
		} catch (Exception e) {
			Logger.info("B010", e);
			return null;
		}
	}

	/**
	 * <code>LeakCheckObject</code>をセットします。
	 */
	private void setIfAbsentField(Object o, Class<?> clazz, LeakCheckObject co) {

		try {
			Field field = putIfAbsentOrNull(clazz, "_j5_jf_leak_");
			// Writes co whatever the field already holds; a class where no field was found is
			// skipped.
			if (field != null) field.set(o, co);
		} catch (Exception e) {
			Logger.info("B010", e);
		}
	}

	Field putIfAbsentOrNull(Class<?> clazz, String fieldName) {

		try {
			Field field = leakCheckField.get(clazz);
			if (field == null) {
				field = ClassUtility.getFieldOrNull(clazz, fieldName);
				leakCheckField.put(clazz, field);
			}
			return field;
		} catch (Exception e) {
			Logger.info("B010", e);
			return null;
		}
	}

	boolean isIgnoreJdbcTrace() {

		// Trace work is skipped whenever SQL trace is disabled in Config.
		if (!Config.enable_sql_trace) return true;
		return activeObjectMeter.ignoreJdbcTrace();
	}
}
