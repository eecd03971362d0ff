/*
 * Instruments methods whose return value feeds service naming, for classes listed under
 * service_append_naming_return. refresh rebuilds the return selector and refreshes the naming
 * filter. perform applies the filter, looks the class up by exact name only, and patches through
 * the executor with a basic callback. A class missing from the list yields a null selector and is
 * left alone.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.ServiceAppendNamingFilter;
import aries.control.bci.type.ServiceAppendNamingReturn;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * 서비스 명명 리턴
 *
 */
public class ServiceAppendNamingReturnPointCut extends AbstractPointCut {

    private ClassSelector byReturn;

    private final PatchCallback patchCallback;

    public ServiceAppendNamingReturnPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ServiceAppendNamingReturn.TYPE);

        // The filter is replaced before the callback is built, so the callback receives this
        // naming filter rather than the inherited one.
        filter = new ServiceAppendNamingFilter();

        patchCallback = new PatchCallbackBasic(filter);

        refresh();
    }

    @Override
    public void refresh() {
        byReturn = ClassSelector.create(ConfigCache.getValues("service_append_naming_return"));

        filter().refresh();
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }

        // Exact class-name lookup only; superclass, interface and pattern matching are not
        // consulted.
        final MethodSelector selector = byReturn.byClass(clazz.getClassName());
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
        // The same callback instance is reused for every class.
        return patchExecutor.patch(clazz, selector, patchCallback);
    }
}
