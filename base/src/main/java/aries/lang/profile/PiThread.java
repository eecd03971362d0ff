package aries.lang.profile;

/**
 * A thread started by the transaction.
 */
public class PiThread extends PiData {
    public int stime;
    public int scpu;
    public long tid;
    public String name;
    public String message;

    public PiThread() {
        super((byte) -80);
    }
}
