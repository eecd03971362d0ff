package aries.lang.profile;

/**
 * A database event other than a statement (open, close, commit, ...; xtype) with its text.
 */
public class PiDbMessage extends PiData {
    public byte xtype;
    public int stime;
    public int time;
    public int scpu;
    public int cpu;
    public long txid;
    public String message;
    public long dbSessionId = -1;

    public PiDbMessage() {
        super((byte) 96);
    }

    public PiDbMessage(byte xtype, int stime) {
        this();
        this.xtype = xtype;
        this.stime = stime;
    }

    public PiDbMessage(byte xtype, int stime, int scpu) {
        this(xtype, stime);
        this.scpu = scpu;
    }

    public PiDbMessage(byte xtype, int stime, int scpu, String message) {
        this(xtype, stime, scpu);
        this.message = message;
    }

    public PiDbMessage(byte xtype, int stime, int scpu, long dbSessionId) {
        this(xtype, stime, scpu);
        this.dbSessionId = dbSessionId;
    }

    public PiDbMessage(byte xtype, int stime, int time, int scpu, int cpu, long txid, String message, long dbSessionId) {
        this(xtype, stime, scpu, message);
        this.time = time;
        this.cpu = cpu;
        this.txid = txid;
        this.dbSessionId = dbSessionId;
    }
}
