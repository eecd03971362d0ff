/*
 * Picks the MongoDB driver classes to instrument and decides which of their methods get patched.
 * perform routes each class by its exact name or by the interfaces it implements. DBCollection is
 * patched with a callback that accepts only exact method names. Classes implementing
 * MongoCollection are patched with a callback that also accepts name prefixes. DBCursor and
 * MongoCursor implementors go through a separate cursor executor with a default callback. The
 * constructor builds the callbacks before calling refresh; the callbacks read the two name sets
 * when a patch runs, not when they are created.
 */
package aries.control.bci.pointcut;

import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackClass;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.MongoDBFilter;
import aries.control.bci.type.MongoDbCursorType;
import aries.control.bci.type.MongoDbType;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringSet;

import java.util.Arrays;
import java.util.Enumeration;

public class MongoDBPointCut extends AbstractDefaultPointCut {
	private static final String MONGODB_START_PACKAGE = "com.mongodb";
	/**
	 * Exact method names, checked by both collection callbacks.
	 */
	private final StringSet targetMethods = new StringSet();
	/**
	 * Name prefixes, checked only by the MongoCollection callback.
	 */
	private final StringSet targetMethodPrefix = new StringSet();
	private final PatchExecutor patchCursorExecutor;
	private final PatchCallback dbCollectionCallback;
	private final PatchCallback mongoCollectionCallback;
	private final PatchCallback dbCursorCallback;

	public MongoDBPointCut() {
		patchExecutor = new PatchExecutor(getClass(), MongoDbType.TYPE);
		patchCursorExecutor = new PatchExecutor(getClass(), MongoDbCursorType.TYPE);
		filter = new MongoDBFilter();
		// Accepts a method only if it passes validation and its name is in targetMethods exactly.
		// "findOne" is patched, but "findOneAndDelete" is not.
		dbCollectionCallback = (m, c, s) -> PointCutValidator.validation(c.getClassName(), m)
				&& targetMethods.contains(m.mn.name);
		// Exact names or prefixes: "findOneAndDelete" passes through the prefix "find",
		// "deleteMany" through "delete", and "drop" only through the exact set.
		mongoCollectionCallback = (m, c, s) -> {
			if (PointCutValidator.validation(c.getClassName(), m))
				return targetMethods.contains(m.mn.name) || matchWithTargetPrefix(m.mn.name);
			return false;
		};
		// An anonymous subclass with no overrides, so cursor patching uses whatever
		// PatchCallbackClass does by default.
		dbCursorCallback = new PatchCallbackClass() {
		};
		refresh();
	}

	@Override
	public void refresh() {
		setTargetMethod();
		setTargetMethodPrefix();
	}

	@Override
	public boolean isTarget(String className) {
		// The filter is consulted before the null check, so allow receives the raw name even when
		// it is null.
		if (!filter().allow(className)) {
			return false;
		}
		return className != null && className.startsWith(MONGODB_START_PACKAGE);
	}

	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		if (filter().allow(clazz) && clazz.getClassName().startsWith(MONGODB_START_PACKAGE)) {
			// The exact class names are tested before the interface lists. A class named exactly
			// DBCollection or DBCursor therefore never reaches the interface branches.
			if ("com.mongodb.DBCollection".equals(clazz.getClassName())) {
				return patchDBCollection(clazz);
			} else if ("com.mongodb.DBCursor".equals(clazz.getClassName())) {
				return patchDBCursor(clazz);
			} else if (Arrays.asList(clazz.getInterfaceNames()).contains("com.mongodb.client.MongoCollection")) {
				return patchMongoCollection(clazz);
			} else if (Arrays.asList(clazz.getInterfaceNames()).contains("com.mongodb.client.MongoCursor")) {
				return patchDBCursor(clazz);
			}
			return false;
		}
		return false;
	}

	private boolean patchDBCollection(ClassWrapper clazz) {
		return patchExecutor.patch(clazz, null, dbCollectionCallback);
	}

	private boolean patchMongoCollection(ClassWrapper clazz) {
		return patchExecutor.patch(clazz, null, mongoCollectionCallback);
	}

	private boolean patchDBCursor(ClassWrapper clazz) {
		return patchCursorExecutor.patch(clazz, dbCursorCallback);
	}

	private void setTargetMethod() {
		putTargetMethod("drop");
		putTargetMethod("find");
		putTargetMethod("findOne");
		putTargetMethod("findAndModify");
		putTargetMethod("getCount");
		putTargetMethod("insert");
		putTargetMethod("remove");
		putTargetMethod("save");
		putTargetMethod("update");
	}

	private void setTargetMethodPrefix() {
		targetMethodPrefix.put("find");
		targetMethodPrefix.put("insert");
		targetMethodPrefix.put("update");
		targetMethodPrefix.put("delete");
	}

	private void putTargetMethod(String name) {
		targetMethods.put(name);
	}

	/**
	 * Returns on the first prefix that matches. An empty prefix set gives false, and the match is
	 * case-sensitive.
	 */
	private boolean matchWithTargetPrefix(String name) {
		Enumeration<?> prefix = targetMethodPrefix.elements();
		while (prefix.hasMoreElements()) {
			if (name.startsWith((String) prefix.nextElement())) {
				return true;
			}
		}
		return false;
	}
}
