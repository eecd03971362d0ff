/*
 * Patches classes whose names start with com.mongodb, bound to MongoConnectionType and checked by
 * MongoDBConnectionFilter. isTarget and perform both apply the filter and then the package prefix
 * test. perform then patches the whole class through a class-level callback, with no method
 * selector involved.
 */
package aries.control.bci.pointcut;

import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackClass;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.MongoDBConnectionFilter;
import aries.control.bci.type.MongoConnectionType;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class MongoDBConnectionPointCut extends AbstractDefaultPointCut
{
    private static final String MONGODB_START_PACKAGE = "com.mongodb";
    private final PatchCallback patchCallback;

    public MongoDBConnectionPointCut()
    {
        patchExecutor = new PatchExecutor(this.getClass(), MongoConnectionType.TYPE);
        filter = new MongoDBConnectionFilter();
        // An empty anonymous subclass of PatchCallbackClass, so every callback method keeps the
        // behavior of that class.
        patchCallback = new PatchCallbackClass()
        {
        };
        refresh();
    }

    @Override
    public boolean isTarget(String className)
    {
        if (!filter().allow(className))
            return false;
        // The prefix test has no trailing dot, so any name starting with com.mongodb passes,
        // including packages such as com.mongodbx.
        return className != null && className.startsWith(MONGODB_START_PACKAGE);
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined,
            byte[] classfileBuffer, ClassWrapper cw)
    {
        if (!filter().allow(cw))
            return false;
        // perform repeats the prefix test, so it holds even when perform is reached without
        // isTarget.
        if (!cw.getClassName().startsWith(MONGODB_START_PACKAGE))
            return false;
        return patchConnection(cw);
    }

    private boolean patchConnection(ClassWrapper cw)
    {
        // Uses the executor overload without a MethodSelector; which methods change is left to the
        // executor and callback.
        return patchExecutor.patch(cw, patchCallback);
    }
}
