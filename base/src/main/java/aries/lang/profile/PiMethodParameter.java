package aries.lang.profile;

/**
 * The parameters of the method of key, as text.
 */
public class PiMethodParameter extends PiData {
    public final int key;
    public final int stime;
    public final int scpu;
    public final String param;

    public PiMethodParameter(int key, int stime, int scpu, String param) {
        super((byte) -48);
        this.key = key;
        this.stime = stime;
        this.scpu = scpu;
        this.param = param;
    }
}
