/*
 * Counts traced database connections per name as a total and an active figure, and reports them in
 * one of two forms. MongoDB connections from MongoDBConnectionTrace can be appended as rows to a
 * TLIST record, with overall sums returned. Ordinary connections from ConnectionTrace become an
 * array of DBConnectionCountMarshallData. Both paths build a map from name to an inner map with
 * the keys total and active, seeded with zeros by getIfNullCreateAndPut, then convert it. A
 * connection counts as active when one of its thread keys resolves to an ActiveObject that is
 * executing SQL against a matching name.
 */
package aries.runtime.recorder.db;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.sql.ConnectionObject;
import aries.base.sql.ConnectionTrace;
import aries.base.sql.MongoDBConnectionObject;
import aries.base.sql.MongoDBConnectionTrace;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.TLIST;
import aries.lang.util.TypeConverter;
import aries.runtime.marshalldata.DBConnectionCountMarshallData;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.util.IntEnumeration;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("PMD.GuardLogStatement")
public class ConnectionCounter {

    private static final String TOTAL_KEY = "total";
    private static final String ACTIVE_KEY = "active";
    /**
     * Name used for a ConnectionTrace key whose object is null.
     */
    private static final String UNKNOWN_CONNECTION = "Unknown";

    private ConnectionCounter() { }

    /**
     * Traverse all traced MongoDB connection objects and classify them by dbName.
     * Then attach the counts per dbName to the given TLIST, if it is not null.
     * @param datasourceRecord TLIST, Data Source Active Object
     * @return type of int Array, value[0] mean totalCount, value[1] mean activeCount;
     *         null if MongoDB connection trace is disabled
     */
    static int[] getNullableCountAndAttachToDataSourceRecord(TLIST datasourceRecord) {
        // When the flag is off nothing is counted and null is returned, which callers check before
        // reading the array.
        if (!ConfigCache.getBoolean("enable_mongodb_connection_trace")) {
            return null;
        }
        Enumeration connections = MongoDBConnectionTrace.keys();
        // Only numbers the trace log lines; it does not affect the counts.
        int i = 1;
        Map<String, Map<String, Integer>> connectionPerDB = new ConcurrentHashMap<>();
        int totalSummary = 0;
        int inUseSummary = 0;
        while (connections.hasMoreElements()) {
            Number key = (Number) connections.nextElement();
            MongoDBConnectionObject eachConnection = (MongoDBConnectionObject) MongoDBConnectionTrace.get(key.intValue());
            // A key whose lookup returns null is skipped and counted nowhere.
            if (eachConnection != null) {
                if (Logger.isTrace()) {
                    Logger.trace("I001", i++
                            + "] name: " + eachConnection.dbName + ", "
                            + eachConnection.internalConnectionHash + ", " + eachConnection);
                }
                totalSummary++;
                Map<String, Integer> countPerDB = getIfNullCreateAndPut(connectionPerDB, eachConnection.dbName);
                countPerDB.put(TOTAL_KEY, countPerDB.get(TOTAL_KEY) + 1);
                // A connection is counted as active at most once: the loop breaks at the first
                // thread that is executing SQL on a data source whose name equals the connection's
                // dbName.
                for (IntEnumeration threadKeys = eachConnection.threadKeys.elements(); threadKeys.hasMoreInt(); ) {
                    ActiveObject activeObject = ActiveObjectMeter.getInstance().getOrNull(threadKeys.nextInt());
                    if (activeObject != null
                            && activeObject.activeServiceStatusCode == ActiveServiceStatusCodeDef.SQL_EXECUTING
                            && eachConnection.dbName.equals(activeObject.jdbc.runningDataSourceName)) {
                        countPerDB.put(ACTIVE_KEY, countPerDB.get(ACTIVE_KEY) + 1);
                        inUseSummary++;
                        break;
                    }
                }
            }
        }
        // With a null record no rows are built, but the sums below are still returned.
        add(datasourceRecord, connectionPerDB);
        if (Logger.isTrace()) {
            Logger.trace("I001", String.format("total: %d, inUse: %d", totalSummary, inUseSummary), 600000);
        }
        // Index 0 is the total and index 1 the in-use count across all names.
        return new int[] {totalSummary, inUseSummary};
    }

    /**
     * Traverse all normal connection objects and classify them by name.
     * The dbName of the connection object has priority, otherwise the database name derived from its class name is used.
     * @return array of {@link DBConnectionCountMarshallData}
     */
    static DBConnectionCountMarshallData[] getConnectionList() {
        Map<String, Map<String, Integer>> map = getConnectionMap();
        return add(map);
    }

    private static Map<String, Map<String, Integer>> getConnectionMap() {
        Map<String, Map<String, Integer>> map = new ConcurrentHashMap<>();
        Enumeration connections = ConnectionTrace.keys();
        while (connections.hasMoreElements()) {
            Number key = (Number) connections.nextElement();
            put(map, key.intValue());
        }
        return map;
    }

    /**
     * A connection object with a non-zero startTime is counted with its activity. A null object,
     * or one with startTime 0, is counted in total only, under a class-derived name or Unknown.
     */
    private static void put(Map<String, Map<String, Integer>> map, int key) {
        ConnectionObject connectionObject = (ConnectionObject) ConnectionTrace.get(key);
        if (connectionObject != null && connectionObject.startTime != 0L) {
            registerConnection(map, connectionObject);
        } else {
            notRegisterConnection(map, connectionObject);
        }
    }

    private static String getConnectionName(ConnectionObject connectionObject) {
        // A null object falls back to Unknown; otherwise the class name is mapped, which gives an
        // empty name when className is null.
        return connectionObject != null ? convertClassNameToDatabaseName(connectionObject.className) : UNKNOWN_CONNECTION;
    }

    private static void notRegisterConnection(Map<String, Map<String, Integer>> map, ConnectionObject connectionObject) {
        Map<String, Integer> innerMap = getIfNullCreateAndPut(map, getConnectionName(connectionObject));
        innerMap.put(TOTAL_KEY, innerMap.get(TOTAL_KEY) + 1);
        innerMap.put(ACTIVE_KEY, innerMap.get(ACTIVE_KEY));
    }

    private static void registerConnection(Map<String, Map<String, Integer>> map, ConnectionObject connectionObject) {
        // An empty or null dbName falls back to the name derived from the driver class, and
        // hasName records which one was used because isActive compares differently in the two
        // cases.
        boolean hasName = connectionObject.dbName != null && !"".equals(connectionObject.dbName);
        String name = hasName ? connectionObject.dbName : convertClassNameToDatabaseName(connectionObject.className);
        Map<String, Integer> innerMap = getIfNullCreateAndPut(map, name);
        innerMap.put(TOTAL_KEY, innerMap.get(TOTAL_KEY) + 1);
        // As with MongoDB connections, the first matching thread counts the connection once and
        // ends the scan.
        for (IntEnumeration threadKeys = connectionObject.threadKeys.elements(); threadKeys.hasMoreInt(); ) {
            if (isActive(threadKeys.nextInt(), name, hasName)) {
                innerMap.put(ACTIVE_KEY, innerMap.get(ACTIVE_KEY) + 1);
                break;
            }
        }
    }

    private static boolean isActive(int key, String name, boolean hasName) {
        ActiveObject activeObject = ActiveObjectMeter.getInstance().getOrNull(key);
        if (activeObject != null && activeObject.activeServiceStatusCode == ActiveServiceStatusCodeDef.SQL_EXECUTING) {
            // Since && binds tighter than ||, this is true when the name came from dbName and
            // matches runningDataSourceName, or when it matches runningConnectionName in either
            // case.
            return hasName && name.equals(activeObject.jdbc.runningDataSourceName)
                    || name.equals(activeObject.jdbc.runningConnectionName);
        }
        return false;
    }

    private static Map<String, Integer> getIfNullCreateAndPut(Map<String, Map<String, Integer>> map, String name) {
        Map<String, Integer> innerMap = map.get(name);
        // Seeding both keys with 0 lets callers add 1 to get(...) without unboxing a null.
        if (innerMap == null) {
            innerMap = new HashMap<>();
            innerMap.put(TOTAL_KEY, 0);
            innerMap.put(ACTIVE_KEY, 0);
            map.put(name, innerMap);
        }
        return innerMap;
    }

    private static void add(TLIST dataSources, Map<String, Map<String, Integer>> map) {
        // Does nothing when the TLIST is null.
        if (dataSources == null) {
            return;
        }
        map.keySet().forEach(dbName -> {
            int total = map.get(dbName).get(TOTAL_KEY);
            int active = map.get(dbName).get(ACTIVE_KEY);
            // Each row has seven columns in the order DataSourceRecorder uses for JMX pools: the
            // name fills both the JNDI and context slots, total fills max and idle, active fills
            // active, and available and allocated are -1. For example, 3 connections with 1 active
            // under orders gives orders, orders, 3, 1, 3, -1, -1.
            dataSources.add(TypeConverter.toSTRINGS(new String[]
                    {dbName, dbName, String.valueOf(total), String.valueOf(active),
                    String.valueOf(total), String.valueOf(-1), String.valueOf(-1)}));
        });
    }

    private static DBConnectionCountMarshallData[] add(Map<String, Map<String, Integer>> map) {
        List<DBConnectionCountMarshallData> list = new CopyOnWriteArrayList<>();
        map.keySet().forEach(dbName -> {
            int total = map.get(dbName).get(TOTAL_KEY);
            int active = map.get(dbName).get(ACTIVE_KEY);
            list.add(new DBConnectionCountMarshallData(dbName, total, active));
        });
        // The array is sized from the map, one element per name.
        return list.toArray(new DBConnectionCountMarshallData[map.size()]);
    }

    // CHECKSTYLE.OFF: CyclomaticComplexity
    // CHECKSTYLE.OFF: ReturnCount
    // CHECKSTYLE.OFF: NPathComplexity
    public static String convertClassNameToDatabaseName(String className) {
        if (className == null) {
            return "";
        }
    
        if (className.startsWith("oracle.jdbc.")) {
            return "Oracle";
        }
        if (className.startsWith("com.mysql.jdbc.") || className.startsWith("org.gjt.mm.")) {
            return "MySQL";
        }
        if (className.startsWith("COM.ibm.db2.jdbc.")
                || className.startsWith("COM.ibm.db2os390.")
                || className.startsWith("com.ibm.db2.")) {
            return "DB2";
        }
        if (className.startsWith("com.microsoft.jdbc.") || className.startsWith("com.microsoft.sqlserver.")) {
            return "MSSQL";
        }
        if (className.startsWith("com.sybase.")) {
            return "Sybase";
        }
        if (className.startsWith("com.ibm.as400.")) {
            return "AS400";
        }
        if (className.startsWith("sun.jdbc.odbc.")) {
            return "ODBC";
        }
        if (className.startsWith("org.postgresql.") || className.startsWith("postgresql.")) {
            return "PostgreSQL";
        }
        if (className.startsWith("org.apache.derby.")) {
            return "Derby";
        }
        if (className.startsWith("jdbc.Ghost")) {
            return "Ghost";
        }
        if (className.startsWith("org.hsqldb.")) {
            return "HSQL";
        }
        if (className.startsWith("org.mariadb.")) {
            return "MariaDB";
        }
        if (className.startsWith("com.informix.jdbc.")) {
            return "Informix";
        }
        return className;
    }
}
// CHECKSTYLE.ON: CyclomaticComplexity
// CHECKSTYLE.ON: ReturnCount
// CHECKSTYLE.ON: NPathComplexity
