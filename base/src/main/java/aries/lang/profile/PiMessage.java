package aries.lang.profile;

/**
 * A line of text in the profile.
 */
public class PiMessage extends PiData {
    public int stime;
    public int scpu;
    public int time;
    public String message;

    public PiMessage() {
        super((byte) 80);
    }

    public PiMessage(int stime) {
        this();
        this.stime = stime;
    }

    public PiMessage(int stime, int scpu, String message, int time) {
        this(stime);
        this.scpu = scpu;
        this.message = message;
        this.time = time;
    }
}
