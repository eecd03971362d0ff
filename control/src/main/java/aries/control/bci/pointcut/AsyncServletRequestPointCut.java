/*
 * Marks the connector request's startAsync method for bytecode patching of the
 * AsyncServletRequestType kind, and only when enable_async_servlet is set. That overload takes a
 * ServletRequest and a ServletResponse and returns an AsyncContext. perform checks the filter,
 * finds a selector for the class and passes it to the PatchExecutor. The executor applies the
 * patch to methods that pass both validation and the selector match.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.AsyncServletRequestType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class AsyncServletRequestPointCut extends AbstractPointCut {

    public AsyncServletRequestPointCut() {
        // Set before refresh so the executor is in place before perform can be reached.
        patchExecutor = new PatchExecutor(getClass(), AsyncServletRequestType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // Replaced on each refresh, so the one entry below is present only while the flag is set.
        classSelector = ClassSelector.create();
        if (ConfigCache.getBoolean("enable_async_servlet")) {
            reserve();
        }
        filter().refresh();
    }

    private void reserve() {
        classSelector.add("org.apache.catalina.connector.Request", "startAsync(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Ljavax/servlet/AsyncContext;");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!filter().allow(clazz)) {
            return false;
        }
        return perform(clazz);
    }

    private boolean perform(ClassWrapper clazz) {
        MethodSelector selector = findByOrNull(clazz);
        // No selector means the class is left unpatched and the method returns false without
        // calling patch.
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector) {
        // Each method is accepted only if the filter-based validation and the selector match both
        // succeed for it.
        return patchExecutor.patch(clazz, selector, (methodWrapper, classWrapper, methodSelector) ->
                PointCutValidator.validation(filter(), classWrapper.getClassName(), methodWrapper) && AsmPointCutUtility.isMethodOk(methodWrapper, methodSelector));
    }

}
