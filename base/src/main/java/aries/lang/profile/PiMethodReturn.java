package aries.lang.profile;

/**
 * The return value of the method of key, as text.
 */
public class PiMethodReturn extends PiData {
    public final int key;
    public final int stime;
    public final int scpu;
    public final String ret;

    public PiMethodReturn(int key, int stime, int scpu, String ret) {
        super((byte) -32);
        this.key = key;
        this.stime = stime;
        this.scpu = scpu;
        this.ret = ret;
    }
}
