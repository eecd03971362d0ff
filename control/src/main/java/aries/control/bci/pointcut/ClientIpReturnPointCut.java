/*
 * Patches the methods listed in the transaction_client_ip_return config entry with the client-IP
 * return patch type. refresh rebuilds the class selector from config and refreshes the filter.
 * perform rejects any class the filter refuses and looks up a method selector for the class name.
 * Only when one is found does the PatchExecutor apply the basic callback.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ClientIpReturnType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ClientIpReturnPointCut extends AbstractPointCut {
    private ClassSelector byReturn;
    private final PatchCallback patchCallback;

    public ClientIpReturnPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ClientIpReturnType.TYPE);
        patchCallback = new PatchCallbackBasic(filter);
        refresh();
    }

    @Override
    public void refresh() {
        byReturn = ClassSelector.create(ConfigCache.getValues("transaction_client_ip_return"));
        filter().refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }
        // A null selector means the class name is not in the configured list, so nothing is
        // patched and false is returned.
        MethodSelector selector = byReturn.byClass(clazz.getClassName());
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector) {
        return patchExecutor.patch(clazz, selector, patchCallback);
    }
}
