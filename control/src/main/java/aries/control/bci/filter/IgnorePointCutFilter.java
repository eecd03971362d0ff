/*
 * Decides which classes and methods to skip using the configured ignore selectors.
 * ignore(ClassWrapper) rejects anonymous classes, gathers the selectors for the class, and keeps
 * them in a field. ignore(MethodWrapper) then tests each method against those stored selectors.
 * The class check must therefore run before the method checks for that class, and the stored
 * selectors belong to whichever class was checked last.
 */
package aries.control.bci.filter;

import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.util.PointCutUtility;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class IgnorePointCutFilter extends AbstractFilter {   

    private MethodSelector[] currentIgnoreSelector = null;
    
    public IgnorePointCutFilter( ) {
        super();
        this.refresh();
    }
    
    public boolean ignore(ClassWrapper cw ) {
        if (PointCutUtility.ignoreAnonymousClass(cw.getClassName())) {
            return true;
        }
        // Gathered selectors are kept in the field so the per-method checks that follow can reuse
        // them.
        this.currentIgnoreSelector = this.getIgnoreSelectors(cw);
        if (this.currentIgnoreSelector == null) {
            return false;
        }
        
        for (MethodSelector s : this.currentIgnoreSelector) {
            // An empty method selector is taken to cover the whole class, so the class is ignored
            // outright.
            if (s != null && s.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean ignore(MethodWrapper mw) {
        if (this.currentIgnoreSelector == null) {
            return false;
        }
        for (MethodSelector s : this.currentIgnoreSelector) {
            // A method is ignored as soon as any stored selector accepts it.
            if (AsmPointCutUtility.isMethodOk(mw, s)) {
                return true;
            }
        }
        return false;
    }
}
