package aries.control.bci.filter;

import aries.control.util.ServletFilterCache;

/**
 * javax.servlet.Filter implementations, as found among the loaded classes by the ServletFilter command
 * (aries.control.handler.ServletFilter) and kept in the ServletFilterCache, per class loader.
 */
public class ServletFilter extends AbstractFilter {

    private final ServletFilterCache servletFilterCache = ServletFilterCache.getInstance();

    public boolean isA(String className, ClassLoader loader) {
        return className != null && servletFilterCache.contain(className, loader);
    }
}
