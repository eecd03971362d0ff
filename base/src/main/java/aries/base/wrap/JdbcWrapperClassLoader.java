/*
 * Loads one wrapper class from bytes held in memory and delegates every other lookup. loadClass
 * asks the weakly held parent first and falls back to findClass, which defines the named class
 * once and caches it. Any other name goes to the runtime module's loader. Once the parent has been
 * collected, isValid returns false and loadClass throws for every name.
 */
package aries.base.wrap;

import aries.base.loader.ClassLoaderFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class JdbcWrapperClassLoader extends ClassLoader {
    /**
     * Held weakly so this loader does not keep its parent alive; null means no parent was given,
     * and then every lookup goes straight to findClass.
     */
    private WeakReference<ClassLoader> parentRef = null;
    private final byte[] classBytes;
    private final String className;
    private Class<?> classBody = null;

    public JdbcWrapperClassLoader(ClassLoader parent, String className,
                                  byte[] classBytes) {
        if (parent != null)
            parentRef = new WeakReference<ClassLoader>(parent);
        this.classBytes = classBytes;
        this.className = className;
    }

    public boolean isValid() {
        return this.parentRef == null || this.parentRef.get() != null;
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        if (this.parentRef == null)
            return findClass(name);

        final ClassLoader parent = this.parentRef.get(); // GC 방지용으로 지역변수로 저장해놓음
        if (parent == null)
            throw new ClassNotFoundException("invalid JdbcWrapperClassLoader");

        try {
            return parent.loadClass(name);
        } catch (ClassNotFoundException e) {
            return findClass(name);
        }
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // the agent's types that the wrapper implements (aries.base.sql) stand in the runtime module
        if (!name.equals(this.className))
            return ClassLoaderFactory.getRuntime(null).loadClass(name);

        // The cache is required because defineClass throws LinkageError if the same name is
        // defined twice in one loader.
        if (this.classBody != null)
            return this.classBody;

        if (this.classBytes == null)
            throw new ClassNotFoundException("can't load " + name);

        this.classBody = defineClass(name, this.classBytes, 0, this.classBytes.length);

        return this.classBody;
    }

    public InputStream getResourceAsStream(String name) {
        return (this.parentRef == null || this.parentRef.get() == null) ? null
                : this.parentRef.get().getResourceAsStream(name);
    }
}
