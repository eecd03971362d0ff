package aries.lang.profile;

/**
 * The rows fetched from a result set.
 */
public class PiSqlFetch extends PiData {
    public int stime;
    public int scpu;
    public int time;
    public int count;

    public PiSqlFetch() {
        super((byte) 64);
    }

    public PiSqlFetch(int stime, int scpu, int time, int count) {
        this();
        this.stime = stime;
        this.scpu = scpu;
        this.time = time;
        this.count = count;
    }
}
