/*
 * Marks one servlet container method for bytecode patching of the AsyncServletType kind, but only
 * when enable_async_servlet is set. That method is the async context's dispatch, which takes a
 * ServletContext and a String path. perform first asks the filter, then looks up a selector for
 * the class and hands it to the PatchExecutor. The executor patches a method only when the
 * validator and AsmPointCutUtility both accept it.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.AsyncServletType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class AsyncServletPointCut extends AbstractPointCut {

    public AsyncServletPointCut() {
        // The executor is assigned before refresh, so it already exists when any perform call
        // arrives.
        patchExecutor = new PatchExecutor(getClass(), AsyncServletType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // A fresh selector on each refresh carries no entry over from the previous one, so
        // switching the flag off leaves nothing to match.
        classSelector = ClassSelector.create();
        if (ConfigCache.getBoolean("enable_async_servlet")) {
            reserve();
        }
        filter().refresh();
    }

    private void reserve() {
        classSelector.add("org.apache.catalina.core.AsyncContextImpl", "dispatch(Ljavax/servlet/ServletContext;Ljava/lang/String;)V");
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
        // Short-circuits: with no selector for this class, patch is never called and false is
        // returned.
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(ClassWrapper clazz, MethodSelector selector) {
        // The predicate is checked for each candidate method: it must pass the filter's validation
        // for this class name and match the selector.
        return patchExecutor.patch(clazz, selector, (methodWrapper, classWrapper, methodSelector) ->
                PointCutValidator.validation(filter(), classWrapper.getClassName(), methodWrapper) && AsmPointCutUtility.isMethodOk(methodWrapper, methodSelector));
    }

}
