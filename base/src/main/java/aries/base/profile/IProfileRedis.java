/*
 * Redis hooks for command sending and writes, keyed by method hash and descriptor, plus open and
 * close by host and port; all are no-ops by default.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileRedis {

    default void sendCommand(int hash, String fullDescriptor, Parameter parameter) {}

    default void open(String host, int port) {}

    default void close(String host, int port) {}

    default void write(int hash, String fullDescriptor, Parameter parameter) {}
}
