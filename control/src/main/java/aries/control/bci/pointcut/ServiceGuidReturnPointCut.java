/*
 * Instruments methods whose return value supplies the service GUID, for classes listed under
 * service_guid_return. refresh rebuilds that selector from configuration and refreshes the
 * inherited filter. perform applies the filter, looks the class up by exact name and patches with
 * a basic callback built from the inherited filter. Classes not listed produce a null selector and
 * stay unpatched.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ServiceGuidReturn;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * 서비스 GUID 리턴
 */
public class ServiceGuidReturnPointCut extends AbstractPointCut {

    private ClassSelector byReturn;

    private final PatchCallback patchCallback;

    public ServiceGuidReturnPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ServiceGuidReturn.TYPE);
        // The callback is built from the inherited filter, because no other filter is assigned in
        // this class.
        patchCallback = new PatchCallbackBasic(filter);

        refresh();
    }

    @Override
    public void refresh() {
        // Rebuilt on each refresh, so entries removed from the config stop matching.
        byReturn = ClassSelector.create(ConfigCache.getValues("service_guid_return"));

        filter.refresh();
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer,
                           ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }

        // Lookup is by exact class name only; a null selector skips the patch through the &&
        // below.
        final MethodSelector selector = byReturn.byClass(clazz.getClassName());
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
        return patchExecutor.patch(clazz, selector, patchCallback);
    }
}
