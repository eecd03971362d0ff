/*
 * Integer status codes kept in separate numeric bands: 0 to 23 for setup, running and rejection,
 * 50 to 60 for database steps, 70 and 71 for external calls, 76 on its own, and 81 and 82 for
 * batches; names is built from this class.
 */
package aries.core;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

@ClientDef
public class ActiveServiceStatusCodeDef {
    public static final int NONE = 0;
    public static final int INITIALIZING = 10;
    public static final int INITIALIZED = 15;
    public static final int RUN = 20;
    public static final int REJECTING = 21;
    public static final int REJECTED = 22;
    public static final int REPETITIVE_CALL_REJECTED = 23;

    /**
     * Database codes run from 50 to 60 in the order connect, statement, prepare, execute, result
     * set, then the closes.
     */
    public static final int DB_CONNECTING = 50;
    public static final int DB_CONNECTED = 51;
    public static final int DB_STATEMENT_OPEN = 52;
    public static final int DB_PREPARING = 53;
    public static final int SQL_EXECUTING = 54;
    public static final int SQL_EXECUTED = 55;
    public static final int DB_RESULTSET_OPEN = 56;
    public static final int DB_RESULTSET_FALSE = 57;
    public static final int DB_RESULTSET_CLOSED = 58;
    public static final int DB_STATEMENT_CLOSED = 59;
    public static final int DB_CONNECTION_CLOSED = 60;

    public static final int EXTERNALCALL_EXECUTING = 70;
    public static final int EXTERNALCALL_EXECUTED = 71;

    public static final int END_RECURSIVE = 76;

    public static final int BATCH_EXECUTING = 81;
    public static final int BATCH_EXECUTED = 82;

    public static FieldNameMap names = FieldNameMap.toMap(ActiveServiceStatusCodeDef.class);
}
