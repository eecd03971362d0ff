/*
 * Per-thread topology records keyed by incoming or outgoing direction, with put, get and remove,
 * plus socket read and write hooks for single bytes and array ranges; all defaults do nothing, and
 * get returns null.
 */
package aries.base.profile;

import aries.enums.IncomingOutgoing;
import aries.lang.profile.PiTopology;

import java.net.Socket;

public interface IProfileTopology {

    default void put(Thread thread, IncomingOutgoing typeOfData) {}

    default void put(Thread thread, IncomingOutgoing typeOfData, byte kind) {}

    default PiTopology get(Thread thread, IncomingOutgoing typeOfData) {
        return null;
    }

    default void remove(Thread thread, IncomingOutgoing typeOfData) {}

    default void read(Socket socket, int b) {}

    default void read(Socket socket, byte array[], int off, int len) {}

    default void write(Socket socket, int b) {}

    default void write(Socket socket, byte[] array, int off, int len) {}
}
