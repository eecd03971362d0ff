/*
 * Patches classes accepted by RmiSendGuidFilter using a PatchExecutor bound to RmiSendGuidType,
 * without any class or method selector. The constructor sets both the executor and the filter
 * before refresh. perform patches only filter-allowed classes, and the predicate accepts every
 * candidate the filter does not ignore.
 */
package aries.control.bci.pointcut;

import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.RmiSendGuidFilter;
import aries.control.bci.type.RmiSendGuidType;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class RmiSendGuidPointCut extends AbstractDefaultPointCut {

    public RmiSendGuidPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), RmiSendGuidType.TYPE);
        // The filter is assigned directly here, ahead of refresh, instead of coming from a
        // selector.
        this.filter = new RmiSendGuidFilter();
        refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedifined,
                           byte[] bytes, ClassWrapper cw) {
        if (filter().allow(cw)) {
            return patch(cw);
        }
        return false;
    }

    private boolean patch(ClassWrapper cw) {
        // A null selector is passed, so method choice rests entirely on the filter's ignore check.
        return patchExecutor.patch(cw, null,
                (m, c, s) -> !filter.ignore(m));
    }

}
