package aries.lang.profile;

/**
 * A method call; times are in ms from the start of the transaction (stime, scpu) and of the call (time, cpu).
 * auto: recorded by the auto profiler, dropped when faster than auto_profile_method_ignore_elapsed_time.
 */
public class PiMethod extends PiData {
    public int key;
    public int stime;
    public int scpu;
    public int time;
    public int cpu;
    public int errTextKey;
    public boolean auto;

    public PiMethod(int key, int stime, int scpu) {
        this(key, stime, scpu, false);
    }

    public PiMethod(int key, int stime, int scpu, boolean auto) {
        super((byte) 16);
        this.key = key;
        this.stime = stime;
        this.scpu = scpu;
        this.auto = auto;
    }
}
