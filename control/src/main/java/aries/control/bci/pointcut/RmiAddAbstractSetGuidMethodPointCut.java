/*
 * Delegates all work to a PointCutFactory built with RmiAddAbstractSetGuidMethodType and a
 * RmiAddAbstractSetGuidMethodFilter. The constructor creates the delegate and then calls the
 * inherited refresh. perform forwards every argument unchanged and returns the delegate's result.
 */
package aries.control.bci.pointcut;

import aries.control.IPointCut;
import aries.control.bci.filter.RmiAddAbstractSetGuidMethodFilter;
import aries.control.bci.type.RmiAddAbstractSetGuidMethodType;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class RmiAddAbstractSetGuidMethodPointCut extends AbstractDefaultPointCut {

    private final IPointCut pointCut;

    public RmiAddAbstractSetGuidMethodPointCut() {
        // The delegate is created before refresh is called, so it already exists when refresh
        // runs.
        this.pointCut = new PointCutFactory(RmiAddAbstractSetGuidMethodType.TYPE, new RmiAddAbstractSetGuidMethodFilter());
        refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedifined,
                           byte[] bytes, ClassWrapper cw) {
        return pointCut.perform(loader, classBeingRedifined, bytes, cw);
    }

}
