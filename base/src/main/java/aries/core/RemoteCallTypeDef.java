/*
 * Byte codes for remote call kinds, all distinct within 11 to 44 and so within byte range, grouped
 * under the database, TYPE_DOTNET and TYPE_MESSAGING comments; names is built from this class.
 */
package aries.core;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

@ClientDef
public class RemoteCallTypeDef {
    public static final byte CUSTOM = 11;
    public static final byte HTTP = 12;
    /**
     * Declaration order is not numeric order: HTTPS is 18 and SPRING_WEB_CLIENT is 20, while EJB
     * below is 13, so read the values, not the positions.
     */
    public static final byte HTTPS = 18;
    public static final byte SPRING_WEB_CLIENT = 20;
    public static final byte EJB = 13;
    public static final byte TPCALL = 14;
    public static final byte CICS = 15;
    public static final byte RMI = 16;
    public static final byte MONGODB = 17;
    public static final byte SAP = 19;

    /**
     * Database TYPE
     **/
    public static final byte UNKNOWN_SQL_DATABASE = 21;
    public static final byte ORACLE = 22;
    public static final byte DB2 = 23;
    public static final byte MYSQL = 24;
    public static final byte POSTGRESQL = 25;
    public static final byte CUBRID = 26;
    public static final byte MSSQL = 27;
    public static final byte DERBY = 28;
    public static final byte GHOST = 29;
    public static final byte MARIA = 30;

    /**
     * TYPE_DOTNET
     **/
    public static final byte WCF = 31;
    public static final byte SOAP = 32;
    public static final byte NET_REMOTE = 33;
    public static final byte COMPLUS = 34;

    /**
     * Numbering resumes at 35 after the TYPE_DOTNET block and runs to 41 before the messaging
     * codes start at 42.
     */
    public static final byte SYBASE = 35;
    public static final byte INTERSYSTEMS_CACHEDB = 36;
    public static final byte REDIS = 37;
    public static final byte GOLDILOCKS = 38;
    public static final byte INFORMIX = 39;
    public static final byte SQLITE = 40;
    public static final byte TIBERO = 41;

    /**
     * TYPE_MESSAGING
     **/
    public static final byte CELERY = 42;
    /**
     * java message service
     **/
    public static final byte JMS = 43;
    public static final byte KAFKA = 44;

    public static FieldNameMap names = FieldNameMap.toMap(RemoteCallTypeDef.class);
}
