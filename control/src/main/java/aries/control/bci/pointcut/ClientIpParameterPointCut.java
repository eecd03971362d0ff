/*
 * Patches the methods named in the transaction_client_ip_parameter config entry with the client-IP
 * parameter patch type. The constructor builds the patch executor and an ordered callback that
 * shares the inherited filter, and a PerformExecutor joins them with this pointcut before refresh
 * loads the selector. perform hands each class wrapper and the current selector to that
 * PerformExecutor.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallbackWithOrder;
import aries.control.bci.PatchExecutor;
import aries.control.bci.PerformExecutor;
import aries.control.bci.type.ClientIpParameterType;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringKeyHashtable;

public class ClientIpParameterPointCut extends AbstractPointCut {
    private final PatchCallbackWithOrder patchCallback;
    private final PerformExecutor performExecutor;
    private ClassSelector byParameter;

    public ClientIpParameterPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ClientIpParameterType.TYPE);
        patchCallback = new PatchCallbackWithOrder(filter);
        performExecutor = new PerformExecutor(this, patchExecutor, patchCallback);
        refresh();
    }

    @Override
    public void refresh() {
        StringKeyHashtable parsedParameter = ConfigCache.getHashtableForValues("transaction_client_ip_parameter");
        byParameter = ClassSelector.create(parsedParameter);
        // The same parsed table feeds both the class selector and the callback, so the two stay in
        // step after each refresh.
        patchCallback.setParameter(parsedParameter);
        filter().refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
        return performExecutor.perform(cw, byParameter);
    }
}
