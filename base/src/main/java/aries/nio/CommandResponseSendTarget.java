/*
 * Queues command responses for sending, either to the connection named by an identifier or, in the
 * deprecated form, without one.
 */
package aries.nio;

import aries.net.CommandResponse;

public interface CommandResponseSendTarget<T> {

    /**
     * CommandResponseを送信予約する。
     */
    @Deprecated
    void enqueue(CommandResponse response);

    /**
     * connectionIdで指されるConnectionにCommandResponseを送信予約する。
     */
    void enqueue(T connectionId, CommandResponse response);
}
