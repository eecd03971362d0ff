/*
 * Static front over one shared ActiveConnectionTraceImpl, used while active connection tracing is
 * enabled in Config. put stores under the current thread's hashCode, and release removes the entry
 * for that same thread.
 */
package aries.base.sql;

import aries.base.config.Config;

public class ActiveConnectionTrace {
    static private final IActiveConnectionTrace instance = new ActiveConnectionTraceImpl();

    private ActiveConnectionTrace() {
    }

    static public Object get(int key) {
        return instance.get(key);
    }

    static public int size() {
        return instance.size();
    }

    static public void put(Object o) {
        try {
            // Exceptions are swallowed so a tracing failure does not reach the caller.
            if (Config.enable_active_connection_trace) {
                put(Thread.currentThread().hashCode(), o);
            }
        } catch (Exception ex) {
        }
    }

    static public void put(int key, Object o) {
        instance.put(key, o);
    }

    static public void remove(int key) {
        instance.remove(key);
    }

    static public void release() {
        try {
            if (Config.enable_active_connection_trace) {
                release(java.lang.Thread.currentThread());
                return;
            }
            // Once tracing is switched off, the next release clears whatever entries are left.
            if (instance.size() > 0 && Config.enable_active_connection_trace == false) {
                instance.removeAll();
            }
        } catch (Exception ex) {
        }
    }

    static public void release(Object o) {
        instance.release(o);
    }

}
