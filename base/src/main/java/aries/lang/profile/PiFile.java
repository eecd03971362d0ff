package aries.lang.profile;

/**
 * A file opened by the transaction (xtype 1 read, 2 write).
 */
public class PiFile extends PiData {
    public final String name;
    public int count;
    public byte xtype;
    public int stime;
    public int scpu;

    public PiFile(String name) {
        super((byte) -128);
        this.name = name;
    }
}
