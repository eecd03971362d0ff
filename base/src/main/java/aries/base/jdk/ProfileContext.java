package aries.base.jdk;

import aries.base.StrictAssociateBaseConfigValue;

/**
 * Called by the patched naming context lookup(String) (type.ContextType, async.AsmContext) with the object found:
 * a DataSource is handed back wrapped so that its connections are traced under the JNDI name. The wrapper is the
 * runtime module's, whose class loader sees javax.sql (the bootstrap class loader does not on Java 9+).
 */
public class ProfileContext {

    /** Wraps a DataSource found under a JNDI name, and hands anything else back as it is. */
    public interface DataSourceWrapper {
        Object wrap(Object found, String name);
    }

    private static final DataSourceWrapper NONE = new DataSourceWrapper() {
        @Override
        public Object wrap(Object found, String name) {
            return found;
        }
    };

    private static volatile DataSourceWrapper wrapper = NONE;

    private ProfileContext() {
    }

    public static void set(DataSourceWrapper impl) {
        wrapper = impl == null ? NONE : impl;
    }

    public static Object wrap(Object found, Object context, String name) {
        if (!StrictAssociateBaseConfigValue.enable() || !StrictAssociateBaseConfigValue.enableDataSourceTrace()) {
            return found;
        }
        return wrapper.wrap(found, name);
    }
}
