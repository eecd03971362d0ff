package aries.lang.profile;

/**
 * An error of the transaction (ErrorTypeDef) with the hash of its message, or 0.
 */
public class PiError extends PiData {
    public final int stime;
    public final int scpu;
    public final short errorType;
    public final int messageTextKeyOrZero;

    public PiError(int stime, int scpu, short errorType, int messageTextKeyOrZero) {
        super((byte) 1);
        this.stime = stime;
        this.scpu = scpu;
        this.errorType = errorType;
        this.messageTextKeyOrZero = messageTextKeyOrZero;
    }
}
