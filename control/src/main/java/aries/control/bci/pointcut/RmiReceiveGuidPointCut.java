/*
 * Delegates to a PointCutFactory configured with RmiReceiveGuidType and a RmiReceiveGuidFilter.
 * The constructor builds the delegate and calls refresh. perform forwards all four arguments and
 * returns whatever the delegate returns.
 */
package aries.control.bci.pointcut;

import aries.control.IPointCut;
import aries.control.bci.filter.RmiReceiveGuidFilter;
import aries.control.bci.type.RmiReceiveGuidType;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class RmiReceiveGuidPointCut extends AbstractDefaultPointCut {

    private final IPointCut pointCut;

    public RmiReceiveGuidPointCut() {
        // The field is final and set before refresh, so perform always has a delegate to call.
        this.pointCut = new PointCutFactory(RmiReceiveGuidType.TYPE, new RmiReceiveGuidFilter());
        refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedifined,
                           byte[] bytes, ClassWrapper cw) {
        return pointCut.perform(loader, classBeingRedifined, bytes, cw);
    }

}
