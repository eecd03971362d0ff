package aries.net;

/**
 * The successful answer to a CommandRequest; the body may be null.
 */
public class CommandResponse {

    public final byte[] nullableBody;

    public CommandResponse(byte[] nullableBody) {
        this.nullableBody = nullableBody;
    }
}
