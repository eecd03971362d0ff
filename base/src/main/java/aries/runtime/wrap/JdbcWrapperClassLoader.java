/*
 * Defines one class from given bytes and sends other class names elsewhere. loadClass asks the
 * weakly held parent first and falls back to findClass, which defines className from the bytes
 * once and caches it, while any other name goes to the runtime loader from ClassLoaderFactory.
 * With no parent, loadClass goes straight to findClass; once the parent is collected, isValid
 * turns false, loadClass throws and getResourceAsStream returns null.
 */
package aries.runtime.wrap;

import aries.base.loader.ClassLoaderFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class JdbcWrapperClassLoader extends ClassLoader {
    /**
     * Held weakly, so this loader does not keep its parent alive; null when no parent was given.
     */
    private WeakReference<ClassLoader> parentRef = null;
    private final byte[] classBytes;
    private final String className;
    /**
     * Set by the first findClass call for className and returned afterwards, so the bytes are
     * defined only once.
     */
    private Class<?> classBody = null;

    public JdbcWrapperClassLoader(ClassLoader parent, String className, byte[] classBytes) {
        if (parent != null) {
            parentRef = new WeakReference<ClassLoader>(parent);
        }
        this.classBytes = classBytes;
        this.className = className;
    }

    /**
     * True without a parent, or while the parent is still reachable.
     */
    public boolean isValid() {
        return parentRef == null || parentRef.get() != null;
    }

    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {

        if (parentRef == null) {
            return findClass(name);
        }

        final ClassLoader parent = parentRef.get();
        if (parent == null) {
            throw new ClassNotFoundException("invalid JdbcWrapperClassLoader");
        }
        try {
            return parent.loadClass(name);
        } catch (ClassNotFoundException e) {
            return findClass(name);
        }
    }

    @Override
    protected Class<?> findClass(final String name)
            throws ClassNotFoundException {

        if (!name.equals(className)) {
            // the agent's types that the wrapper implements (aries.base.sql) stand in the runtime module
            return ClassLoaderFactory.getRuntime(null).loadClass(name);
        }
        if (classBody != null) {
            return classBody;
        } else if (classBytes != null) {
            classBody = defineClass(name, classBytes, 0, classBytes.length);
            return classBody;
        } else {
            throw new ClassNotFoundException("can't load " + name);
        }
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        if (parentRef != null && parentRef.get() != null) {
            return parentRef.get().getResourceAsStream(name);
        }
        return null;
    }
}
