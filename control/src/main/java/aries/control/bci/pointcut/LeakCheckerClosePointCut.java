/*
 * Patches the methods listed in parsed_object_leak_checker_close with LeakCheckerCloseType.
 * Filtering, selector lookup and patching are all handed to a PerformExecutor built around this
 * pointcut, its patch executor and a basic callback.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.PerformExecutor;
import aries.control.bci.type.LeakCheckerCloseType;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class LeakCheckerClosePointCut extends AbstractPointCut {
    private final PerformExecutor performExecutor;
    
    public LeakCheckerClosePointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass().getSimpleName(), LeakCheckerCloseType.TYPE);
        
        // The callback receives this.filter as set by AbstractPointCut, since this constructor
        // assigns no filter of its own.
        this.performExecutor = new PerformExecutor(this, this.patchExecutor, new PatchCallbackBasic(this.filter));
        
        refresh();
    }
    
    @Override
    public void refresh() {
        // A new selector each refresh; perform passes the field on every call, so the executor
        // always sees the latest one.
        this.classSelector = ClassSelector.create(ConfigCache.getValues("parsed_object_leak_checker_close"));
        filter().refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> cls, byte[] b, ClassWrapper cw) {
        // All checks happen inside the executor; this method only supplies the class and the
        // current selector.
        return this.performExecutor.perform(cw, classSelector);
    }
}
