/*
 * Patches the methods listed in parsed_object_leak_checker_open with LeakCheckerOpenType. The
 * filter is a DummyFilter and the callback a PatchCallbackBasic. perform checks the filter, looks
 * up the class's selector, and then lets the PatchExecutor patch the matching methods through that
 * callback.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.PatchCallback;
import aries.control.bci.PatchCallbackBasic;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.DummyFilter;
import aries.control.bci.type.LeakCheckerOpenType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class LeakCheckerOpenPointCut extends AbstractPointCut {

    private final PatchCallback patchCallback;
    
    public LeakCheckerOpenPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass().getSimpleName(), LeakCheckerOpenType.TYPE);
        // Assigned before the callback is built, so the callback holds this DummyFilter.
        this.filter = new DummyFilter();
        
        this.patchCallback = new PatchCallbackBasic(this.filter);
        
        refresh();
    }
    
    @Override
    public void refresh() {
        // Rebuilt on each refresh; perform reads the field each time, so the new selector applies
        // to later classes.
        this.classSelector = ClassSelector.create(ConfigCache.getValues("parsed_object_leak_checker_open"));
        filter().refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> cls, byte[] b, ClassWrapper cw) {
        if(!filter().allow(cw)){
            return false;
        }

        // null when the class is not listed, which ends perform with false.
        MethodSelector selector = classSelector.byClass(cw.getClassName());
        if(selector == null){
            return false;
        }
        
        return patch(cw, selector);
    }
    
    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        // The same callback object is reused for every class.
        return this.patchExecutor.patch(cw, selector, this.patchCallback);
    }

}
