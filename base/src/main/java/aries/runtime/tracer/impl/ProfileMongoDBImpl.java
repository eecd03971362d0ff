/*
 * Profiles MongoDB driver calls for the thread's current ActiveObject. start() builds a PiSql step
 * named from the method and collection, pushes it and marks the thread as executing. end() takes
 * back the object start() returned, fills in elapsed and CPU time, attaches the remote address,
 * logs the captured query text, updates the jdbc counters and pops the step. Cursor hooks track
 * fetches: cursorOpen() writes a JdbcResultSet into a field of the cursor, cursorNext() counts
 * rows on the JdbcResultSet passed as spin, and cursorHasNext() or cursorClose() record a
 * PiSqlFetch. Reflection lookups are cached per class in shared concurrent maps, and
 * isModernDriver, once set by cursorOpen(), makes later DBCursor hooks do nothing.
 */
package aries.runtime.tracer.impl;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileMongoDB;
import aries.base.profile.ProfileTopology;
import aries.base.sql.JdbcResultSet;
import aries.base.sql.LeakCheckObject;
import aries.base.tracer.AgentText;
import aries.base.util.ClassUtility;
import aries.core.ActiveServiceStatusCodeDef;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiSql;
import aries.lang.profile.PiSqlFetch;
import aries.lang.profile.PiTopology;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.util.HashUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MongoDB의 NoSql 데이터 관련 프로파일링과 이벤트처리 중 호출되는 메쏘드 정의
 */
public class ProfileMongoDBImpl implements IProfileMongoDB {
    /**
     * Prefix of the statement text that start() builds, for example "MONGODB-FIND(collection:
     * db.users)".
     */
    private final static String PROFILE_KEYWORD = "MONGODB";

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
    /**
     * Field on each cursor class that receives the JdbcResultSet, keyed by the cursor's Class.
     */
    private final Map<Object, Field> leakCkField = new ConcurrentHashMap<>();
    /**
     * getFullName methods keyed by collection class name, shared by the legacy and the modern
     * lookup paths.
     */
    private final Map<Object, Method> getCollectionNameCache = new ConcurrentHashMap<>();
    /**
     * One namespace getter for all modern collection classes, taken from the first class seen and
     * reset to null when an invoke rejects the target.
     */
    private Method getNamespace = null;
    /**
     * Set to true by cursorOpen() on the first cursor that is not com.mongodb.DBCursor; no shown
     * code sets it back.
     */
    private boolean isModernDriver = false;


    /**
     * NoSql 수행시작 알림.
     *
     * @param self                mongodb collection
     * @param methodName          현재 수행중인 method이름
     * @param methodFullNameHash  Method full name(Class명 + method명)에 대한 HashValue
     * @param methodFullName      Method의 Full Name
     * @param parameterValue      메소드 인자
     * @return 프로파일 스핀
     */
    public Object start(Object self, String methodName, int methodFullNameHash, String methodFullName, Object parameterValue) {
        // No step is produced when the thread has no active transaction, when enable_mongodb_trace
        // is off, or when the profile has reached its size limit.
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null || !ConfigCache.getBoolean("enable_mongodb_trace")
                || activeObject.checkAllProfileMaxSize()) {
            return null;
        }
        // A call made while an earlier start() is still open gets no step of its own, because
        // end() only resets this status; such a call returns null and end(null) ignores it.
        if (activeObject.activeServiceStatusCode == ActiveServiceStatusCodeDef.SQL_EXECUTING) {
            return null;
        }

        try {
            String collectionName = "";
            // A concrete DBCollection, or a direct subclass of it, uses the legacy getFullName
            // path; any other class goes through the modern namespace path.
            if ("com.mongodb.DBCollection".equals(self.getClass().getName())
                    && !Modifier.isAbstract(self.getClass().getModifiers())) {
                collectionName = getCollectionNameMethodAndInvokeLegacy(self);
            } else if ("com.mongodb.DBCollection".equals(self.getClass().getSuperclass().getName())) {
                collectionName = getCollectionNameMethodAndInvokeLegacy(self);
            } else {
                collectionName = getCollectionNameMethodAndInvoke(self);
            }
            // Methods whose names start with "find" (find, findOne, findAndModify) are tagged 11,
            // and every other method is tagged 12.
            byte executeMethod = 12;
            if (methodName.startsWith("find")) {
                executeMethod = 11;
            }

            ProfileTopology.put(activeObject.thread, IncomingOutgoing.SQLOUTGOING, RemoteCallTypeDef.MONGODB);
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.SQL_EXECUTING;

            // For methodName "insert" on collection "db.users" this builds
            // "MONGODB-INSERT(collection: db.users)"; the text is registered once under its hash,
            // and the step keeps only the key.
            StringBuilder query = new StringBuilder(PROFILE_KEYWORD).append("-").append(methodName.toUpperCase());
            query.append("(").append("collection: ").append(collectionName).append(")");
            PiSql profileMongoSql = new PiSql(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil
                    .calculateProfileDBCpuTime(activeObject.startCpu), executeMethod);
            String mongoSql = query.toString();
            profileMongoSql.key = HashUtil.hash(mongoSql);
            AgentText.addSql(profileMongoSql.key, mongoSql);
            // Raw filter or document text is held here until end() shortens it or drops it.
            profileMongoSql.param1 = buildQuery(parameterValue);
            // Exposes the running statement on the ActiveObject; initialize() clears sqlHash again
            // in end().
            activeObject.jdbc.sqlHash = profileMongoSql.key;
            activeObject.jdbc.sqlStartTime = profileMongoSql.stime;
            activeObject.sqlOutgoingType = IncomingOutgoing.SQLOUTGOING;

            // Opens a nested step that end() must pop with this same object, which is why it is
            // returned as the spin.
            activeObject.pushProfile(profileMongoSql);
            return profileMongoSql;
        } catch (Exception cause) {
            // When any failure occurs the method returns null, so end() skips this call.
            ActiveObjectErrorRaiser.whenOccurThrowable(cause);
        }

        return null;
    }

    /**
     * Treats a class as a modern collection if a getter is already cached for its name, or if it
     * directly declares com.mongodb.client.MongoCollection; inherited interfaces are not checked.
     * It then calls getNamespace() on the collection and getFullName() on the result.
     */
    private String getCollectionNameMethodAndInvoke(Object self) {
        boolean isVersion3Collection = false;
        Class<?>[] interfaces = self.getClass().getInterfaces();
        String selfClassName = self.getClass().getName();
        Method getCollectionName = getCollectionNameCache.get(selfClassName);
        if (getCollectionName == null) {
            for (Class<?> inter : interfaces) {
                if (inter.getName().equals("com.mongodb.client.MongoCollection")) {
                    isVersion3Collection = true;
                    break;
                }
            }
        } else {
            isVersion3Collection = true;
        }

        if (!isVersion3Collection) {
            return "";
        }

        if (getNamespace == null) {
            // Searches only methods declared on this exact class, not inherited ones.
            getNamespace = ClassUtility.getDeclaredMethodOrNull(self.getClass(), "getNamespace");
        }
        if (getNamespace == null) {
            return "";
        }

        try {
            Object namespace = getNamespace.invoke(self);
            if (namespace != null && getCollectionName == null) {
                getCollectionName = ClassUtility.getDeclaredMethodOrNull(namespace.getClass(), "getFullName");
                synchronized (getCollectionNameCache) {
                    getCollectionNameCache.put(selfClassName, getCollectionName);
                }
            }
            if (getCollectionName == null) {
                return "";
            }
            return (String) getCollectionName.invoke(namespace);
        } catch (IllegalArgumentException ae) {
            Logger.trace("D012", "maybe mongodb driver loaded again " + ae);
            getNamespace = null;
            getCollectionNameCache.clear();
            return "";
        } catch (Exception e) {
            Logger.trace("D012", e);
            return "";
        }
    }

    /**
     * Calls the public, possibly inherited, getFullName() directly on the DBCollection and caches
     * it per class name; any lookup or invoke failure is logged and yields "".
     */
    private String getCollectionNameMethodAndInvokeLegacy(Object self) {
        String className = self.getClass().getName();
        Method getCollectionName = getCollectionNameCache.get(className);
        if (getCollectionName == null) {
            try {
                getCollectionName = ClassUtility.getMethodOrNull(self.getClass(), "getFullName");
                synchronized (getCollectionNameCache) {
                    getCollectionNameCache.put(className, getCollectionName);
                }
            } catch (Exception e) {
                Logger.info("D012", e);
            }
        }
        if (getCollectionName != null) {
            try {
                return (String) getCollectionName.invoke(self);
            } catch (Exception e) {
                Logger.info("D012", e, 30);
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * NoSql 수행종료 알림.
     *
     * @param spin    from start() returns
     * @param thrown  서비스 수행중 발생한 오류 정보
     */
    public void end(Object spin, Throwable thrown) {
        // A null spin means start() declined the call or failed, so there is nothing to close.
        if (spin == null) {
            return;
        }

        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        try {
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.SQL_EXECUTED;
            PiSql profileSql = (PiSql) spin;
            // Time and CPU are differences from the offsets stored in the PiSql at start(); a
            // negative elapsed time is logged and clamped to 0.
            profileSql.time = ProfileUtil.calculateStartTime(activeObject.startTime) - profileSql.stime;
            profileSql.cpu = ProfileUtil.calculateProfileDBCpuTime(activeObject.startCpu) - profileSql.scpu;
            if (profileSql.time < 0) {
                Logger.info("I001", "MongoDB SQL Key = " + profileSql.key + ", time = " + profileSql.time + ", stime = " + profileSql.stime, ConfigCache.getInt("logging_output_period"));
                profileSql.time = 0;
            }

            // Reports thrown, if any, using the message text supplied by the ProfileAdapter.
            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, thrown,
                    catchException(thrown), ConfigCache.getBoolean("enable_method_exception_event"));

            // Looks up the SQLOUTGOING entry that start() registered for this thread; when it
            // carries a remote address, that IP and port are attached to the step.
            PiTopology profileTopology = ProfileTopology.get(activeObject.thread, IncomingOutgoing.SQLOUTGOING);
            if (profileTopology != null) {
                if (profileTopology.incomingOutgoing == IncomingOutgoing.SQLOUTGOING) {
                    if (profileTopology.remoteAddress != null) {
                        profileSql.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(profileTopology.kind, new IpPort(profileTopology.remoteAddress, profileTopology.remotePort));
                    }
                }
            }

            // The result is null when the call was faster than the configured base time, "empty"
            // when there was no text, and otherwise the possibly shortened query; only the last
            // case is logged as a step.
            profileSql.param1 = manipulateQueryWithConfiguredBaseTimeAndElapsedTime(profileSql.param1, profileSql.time);
            if (profileSql.param1 != null) {
                if (!"empty".equals(profileSql.param1)) {
                    ProfileUtil.addProfile("MONGODB-QUERY " + profileSql.param1);
                }
            }
            // Cleared so the raw query text is not kept on the PiSql after it has been logged.
            profileSql.param1 = null;

            activeObject.jdbc.sqlCount++;
            activeObject.jdbc.sqlTime += profileSql.time;

            // Resets the status before the pop so the thread can start a new MongoDB step; the
            // finally block removes the topology entry even when an exception occurs here.
            initialize(activeObject);
            activeObject.popProfile(profileSql);
            ProfileTopology.remove(activeObject.thread, IncomingOutgoing.SQLOUTGOING);
        } catch (Exception cause) {
            // On failure the running-statement state is still reset, but the step is not popped.
            initialize(activeObject);
            ActiveObjectErrorRaiser.whenOccurThrowable(cause);
        } finally {
            ProfileTopology.remove(activeObject.thread, IncomingOutgoing.SQLOUTGOING);
        }
    }

    /**
     * Exception 정보를 수집한다. 사용자가 ProfileAdapter를 작성했다며 그 값으로 수집한다.
     *
     * @param throwable throwable to catch
     * @return catched exception message string
     */
    private String catchException(Throwable throwable) {
        try {
            // Any Throwable raised by the adapter is logged and turned into a null message, so
            // end() never fails because of it.
            return ProfileAdapter.getMethod().catchException(throwable);
        } catch (Throwable throwableFromAdapterMethod) {
            Logger.info("B009", throwableFromAdapterMethod, 10);
            return null;
        }
    }

    /**
     * Returns the running-statement fields to their idle values; without the SQL_EXECUTED status
     * every later start() on this thread would return null.
     */
    private void initialize(ActiveObject activeObject) {
        activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.SQL_EXECUTED;
        activeObject.jdbc.sqlHash = 0;
        activeObject.jdbc.inlineParameters = null;
        activeObject.jdbc.boundParameters = null;
        activeObject.sqlOutgoingType = IncomingOutgoing.NONE;
        activeObject.jdbc.runningConnectionName = "";
        activeObject.jdbc.runningSherpaOracleSequence = -1;
        activeObject.jdbc.runningSherpaOracleInstanceName = "";
    }

    /**
     * DBCursor class는 modern, legacy 양쪽에 모두 있다.
     * modern의 경우 find 호출시에 MongoCursor 객체를 생성하고,
     * 생성된 MongoCursor의 next() 호출시에 DBCursor에 대한 next()를 간접호출한다.
     * 즉 이때는 modern의 DBCursor에 대한 값을 이미 다 수집하였으므로 여기서 또 수행하면 안된다.
     */
    private boolean callingLegacyCursorFromModernCursor(Object cursor) {
        // True only for the exact DBCursor class once this instance has seen any modern cursor;
        // from then on, every DBCursor hook is skipped, including ones from legacy use.
        return cursor.getClass().getName().equals("com.mongodb.DBCursor") && isModernDriver;
    }

    /**
     * Sets up tracking only when spin is null, meaning no JdbcResultSet is attached yet, and
     * tracing is enabled.
     */
    public void cursorOpen(Object cursor, Object spin) {
        if (!cursor.getClass().getName().equals("com.mongodb.DBCursor")) {
            isModernDriver = true;
        }
        if (spin == null && ConfigCache.getBoolean("enable_mongodb_trace")) {
            ActiveObject activeObject = activeObjectMeter.getOrNull();
            if (activeObject == null) {
                return;
            }

            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.DB_RESULTSET_OPEN;

            JdbcResultSet jdbcResultSet = new JdbcResultSet(activeObject.txid);
            try {
                Class<?> clazz = cursor.getClass();
                Field field = leakCkField.get(clazz);
                if (field == null) {
                    // The field name is looked up on the cursor's class once and then reused from
                    // leakCkField.
                    field = ClassUtility.getFieldOrNull(clazz, "_j5_jf14_");
                    synchronized (leakCkField) {
                        leakCkField.put(clazz, field);
                    }
                }
                // Runs before the leak check is built, so when this fails, no leak object is
                // created and the error is only logged at trace level.
                field.set(cursor, jdbcResultSet);

                // The leak check records the cursor class, txid and service hash, and also the
                // thread stack when enable_resultset_fullstack_trace is on.
                jdbcResultSet.leak = new LeakCheckObject((short) 1006);
                jdbcResultSet.leak.className = cursor.getClass().getName();
                jdbcResultSet.leak.txid = activeObject.txid;
                jdbcResultSet.leak.serviceHash = activeObject.serviceHash;
                if (ConfigCache.getBoolean("enable_resultset_fullstack_trace")) {
                    jdbcResultSet.leak.keepThreadStack();
                }
            } catch (Exception e) {
                Logger.trace("D012", "ProfileMongoDBImpl.cursorOpen: " + e);
            }
        }
    }

    public void cursorClose(Object cursor, Object spin) {
        if (callingLegacyCursorFromModernCursor(cursor)) {
            return;
        }

        if (spin != null) {
            JdbcResultSet jdbcResultSet = (JdbcResultSet) spin;
            // Records the fetch with closed=true only while isNowStop() is true, then closes the
            // leak check for this cursor.
            if (jdbcResultSet.isNowStop()) {
                endFetch(jdbcResultSet, true);
            }
            if (jdbcResultSet.leak != null) {
                jdbcResultSet.leak.close();
            }
        }
    }

    /**
     * stop() supplies the fetch time and getCount() the rows. With 0 rows the time is forced to 0
     * and fetchTime is left unchanged.
     */
    private void endFetch(JdbcResultSet resultSet, boolean closed) {
        if (resultSet == null) return;
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        PiSqlFetch profileSQLFetch = new PiSqlFetch();
        profileSQLFetch.stime = ProfileUtil.calculateStartTime(activeObject.startTime);
        profileSQLFetch.scpu = ProfileUtil.calculateProfileDBCpuTime(activeObject.startCpu);
        profileSQLFetch.time = resultSet.stop();
        profileSQLFetch.count = resultSet.getCount();
        activeObject.jdbc.fetchCount += profileSQLFetch.count;
        if (profileSQLFetch.count > 0) {
            activeObject.jdbc.fetchTime += profileSQLFetch.time;
        } else {
            profileSQLFetch.time = 0;
        }

        // On close, a step is added only when rows were read; on exhaustion through hasNext() it
        // is always added, and the status records which of the two happened.
        if (closed) {
            if (profileSQLFetch.count > 0) {
                activeObject.addProfile(profileSQLFetch);
            }
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.DB_RESULTSET_CLOSED;
        } else {
            activeObject.addProfile(profileSQLFetch);
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.DB_RESULTSET_FALSE;
        }

        // For example, with sql_fetch_warning_count 1000, a fetch of 5000 rows raises event 1013.
        if (profileSQLFetch.count > ConfigCache.getInt("sql_fetch_warning_count")) {
            ActiveObjectErrorRaiser.raise(activeObject, (short) 1013,
                    "[MONGODB] fetch count: " + profileSQLFetch.count, false);
        }
    }

    /**
     * Returns the driver's own result unchanged; when it is false, the set is finished with
     * closed=false, but only while isNowStop() is still true.
     */
    public boolean cursorHasNext(boolean nextResult, Object cursor, Object spin) {
        if (callingLegacyCursorFromModernCursor(cursor)) {
            return nextResult;
        }

        if (spin != null) {
            JdbcResultSet rs = (JdbcResultSet) spin;

            if (!nextResult) {
                if (rs.isNowStop()) {
                    endFetch(rs, false);
                }
            }
        }
        return nextResult;
    }

    public void cursorNext(Object cursor, Object spin) {
        if (callingLegacyCursorFromModernCursor(cursor)) {
            return;
        }

        // Counts one row on the attached JdbcResultSet; any other spin is ignored.
        if (spin instanceof JdbcResultSet) {
            ((JdbcResultSet) spin).inc();
        }
    }

    private String buildQuery(Object obj) {
        String data = "";

        if (obj == null) {
            return data;
        }

        // For a DBObject array only the first element's text is kept; BasicDBObject, org.bson
        // types and Lists use toString(), and any other type gives "".
        if ("[Lcom.mongodb.DBObject;".equals(obj.getClass().getName())) {
            Object[] dbObjArr = (Object[]) obj;
            Object first = dbObjArr[0];
            data = first.toString();
        } else if ("com.mongodb.BasicDBObject".equals(obj.getClass().getName()) || obj.getClass().getName().startsWith("org.bson") || obj instanceof List) {
            data = obj.toString();
        }

        return data;
    }

    /**
     * For example, with a base time of 100 and elapsed 40 the result is null and nothing is
     * logged; with a base length of 10, a 25-character query becomes its first 10 characters plus
     * "...(25)". A setting of 0 or less turns that check off.
     */
    private String manipulateQueryWithConfiguredBaseTimeAndElapsedTime(String query, long elapsed) {
        int baseLength = ConfigCache.getInt("mongodb_collect_object_base_length");
        int baseTime = ConfigCache.getInt("mongodb_collect_object_base_elapsed_time");
        if (baseTime > 0 && baseTime > elapsed) {
            return null;
        }

        if (query == null || query.length() <= 0) {
            return "empty";
        }

        if (baseLength > 0 && query.length() > baseLength) {
            query = query.substring(0, baseLength) + "...(" + query.length() + ")";
        }

        return query;
    }
}
