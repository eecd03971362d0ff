/*
 * Weaves the constructors of classes that VendorWrapSuperFilter accepts, but only while
 * enable_jdbc_vendor_wrapper is on. The constructor sets the patch executor and the filter before
 * refresh runs. perform then hands each accepted class to patchConstructor, with patchCallback
 * choosing which constructors get patched.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.VendorWrapSuperFilter;
import aries.control.bci.type.VendorWrapConstructorType;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class VendorWrapSuperPointCut extends AbstractProfileSqlPointCut {
    /**
     * Accepts a constructor only if it passes validation as <init> and its descriptor is exactly
     * ()V, which means no-argument constructors alone are patched.
     */
    private final PatchCallback patchCallback = (m, c, s) -> PointCutValidator.validation(c, m, "<init>") &&
            m.mn.desc.equals("()V");

    public VendorWrapSuperPointCut() {
        patchExecutor = new PatchExecutor(getClass(), VendorWrapConstructorType.TYPE);
        filter = new VendorWrapSuperFilter();
        refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
        if (!ConfigCache.getBoolean("enable_jdbc_vendor_wrapper") || !filter().allow(cw))
            return false;
        return patch(cw);
    }

    private boolean patch(ClassWrapper cw) {
        return patchExecutor.patchConstructor(cw, patchCallback);
    }
}
