package aries.lang.profile;

/**
 * An exception thrown in the transaction: its class, message and stack (hashes of the text dictionary).
 */
public class PiException extends PiData {
    public int stime;
    public int scpu;
    public String name;
    public String message;
    public int[] stacks;

    public PiException() {
        super((byte) -96);
    }
}
