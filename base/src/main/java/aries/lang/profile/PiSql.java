package aries.lang.profile;

/**
 * An SQL statement (key: the hash of its text) with its parameters.
 */
public class PiSql extends PiData {
    /** The statement, kept only for the Sherpa Tibero and MSSQL links. */
    public final Object stmt;
    public int stime;
    public int scpu;
    public int time;
    public int cpu;
    public byte executeMethod;
    public int key;
    public int sqlSequence;
    /** Set by the Loupeon links; "" otherwise, as the running instance name of the JDBC state. */
    public String dbInstanceName = "";
    public InlineParameter[] inlineParameters = new InlineParameter[0];
    public BoundParameter[] boundParameters = new BoundParameter[0];
    public int errTextKey;
    public long dbSessionId;
    public int dataSourceOrConnectionNameHashOrN1 = -1;
    public int dbConnectionHashOrN1 = -1;
    public String guidOrNull;
    public OutgoingRemoteCallInfoStatus outgoingRemoteCallInfo;
    public String param1;

    public PiSql(int stime, int scpu, byte executeMethod) {
        this(null, stime, scpu, executeMethod);
    }

    public PiSql(Object stmt, int stime, int scpu, byte executeMethod) {
        super((byte) 48);
        this.stmt = stmt;
        this.stime = stime;
        this.scpu = scpu;
        this.executeMethod = executeMethod;
    }
}
