/*
 * Static facade that forwards command sends, writes, and connection open and close by host and
 * port to a shared IProfileRedis hook; unlike most siblings it declares no name or descriptor
 * constants.
 */
package aries.base.profile;

import aries.base.Parameter;

public class ProfileRedis {

    private static IProfileRedis profile = new IProfileRedis() {
    };

    private ProfileRedis() {
    }

    public static void set(IProfileRedis impl) {
        // Null leaves the current hook in place.
        if (impl != null) {
            profile = impl;
        }
    }

    public static void sendCommand(int hash, String fullDescriptor, Parameter parameter) {
        profile.sendCommand(hash, fullDescriptor, parameter);
    }

    public static void open(String host, int port) {
        profile.open(host, port);
    }

    public static void close(String host, int port) {
        profile.close(host, port);
    }

    public static void write(int hash, String fullDescriptor, Parameter parameter) {
        profile.write(hash, fullDescriptor, parameter);
    }

}
