/*
 * Forwards thread-topology bookkeeping (put, get and remove, keyed by thread and IncomingOutgoing
 * direction) and socket byte reads and writes to a replaceable IProfileTopology delegate, with no
 * enable check.
 */
package aries.base.profile;

import aries.enums.IncomingOutgoing;
import aries.lang.profile.PiTopology;

import java.net.Socket;

public class ProfileTopology {

    private static IProfileTopology profile = new IProfileTopology() {

    };

    private ProfileTopology() {

    }

    /**
     * Null is ignored, so the current delegate stays in place.
     */
    public static void set(IProfileTopology impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static void put(Thread thread, IncomingOutgoing type) {
        profile.put(thread, type);
    }

    public static void put(Thread thread, IncomingOutgoing type, byte kind) {
        profile.put(thread, type, kind);
    }

    public static PiTopology get(Thread thread, IncomingOutgoing type) {
        return profile.get(thread, type);
    }

    public static void remove(Thread thread, IncomingOutgoing type) {
        profile.remove(thread, type);
    }
    
    public static void read (Socket socket, int b) {
    	profile.read(socket, b);
    }
   
    public static void read (Socket socket, byte[] b, int off, int len) {
    	profile.read(socket, b,off, len);
    }
    
    public static void write (Socket socket, int b) {
    	profile.write(socket, b);
    }
    
    /**
     * Expands to the full array: a 5-byte array is reported as off 0, len 5. A null array throws
     * NullPointerException here before the delegate is called.
     */
    public static void write (Socket socket, byte[] b) {
    	profile.write(socket, b, 0, b.length);
    }
    
    public static void write (Socket socket, byte[] b, int off, int len) {
    	profile.write(socket, b, off, len);
    }
    
}
