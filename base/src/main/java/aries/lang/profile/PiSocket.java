package aries.lang.profile;

/**
 * A socket used by the transaction (xtype: the kind of use).
 */
public class PiSocket extends PiData {
    public final byte xtype;
    public final String name;
    public final int stime;
    public int scpu;

    public PiSocket(byte xtype, String name, int stime) {
        super((byte) -112);
        this.xtype = xtype;
        this.name = name;
        this.stime = stime;
    }
}
