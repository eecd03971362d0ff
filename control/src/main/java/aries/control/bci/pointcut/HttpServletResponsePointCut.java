/*
 * Patches sendError on HTTP servlet response classes admitted by HttpServletResponseFilter, using
 * HttpServletResponseType. refresh reloads the filter and adds sendError to a selector kept for
 * the object's lifetime. perform checks the filter, then the PatchExecutor patches each method
 * that passes validation and matches that selector.
 */
package aries.control.bci.pointcut;

import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.HttpServletResponseFilter;
import aries.control.bci.type.HttpServletResponseType;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * HTTP응답 조작을 위한 BCI
 *
 */
public class HttpServletResponsePointCut extends AbstractDefaultPointCut {
    
    /**
     * Never replaced; refresh adds names to this same selector instead of rebuilding it.
     */
    private final MethodSelector methodSelector = new MethodSelector(false);
    
    public HttpServletResponsePointCut() {
        // The executor is identified by the simple class name string here.
        this.patchExecutor = new PatchExecutor(this.getClass().getSimpleName(), HttpServletResponseType.TYPE);
        this.filter = new HttpServletResponseFilter();
        
        refresh();
    }
    
    @Override
    public void refresh() {
        this.filter.refresh();
        
        methodSelector.add("sendError");
    }

    @Override
    public boolean perform(ClassLoader loader,
            Class<?> cls,
            byte[] b,
            ClassWrapper cw) {

        if(this.filter().allow(cw)) {
            return patch(cw, methodSelector);
        }

        return false;
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        // Validation here uses only the class name and method, with no filter or access rules.
        return this.patchExecutor.patch(cw
                , selector
                , (m, c, s)-> PointCutValidator.validation(c.getClassName(), m) && AsmPointCutUtility.isMethodOk(m, s));
    }
}
