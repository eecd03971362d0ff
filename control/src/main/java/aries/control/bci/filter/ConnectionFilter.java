/*
 * Matches classes that are JDBC data source classes, or that appear as keys in the point cut's
 * connection get, close or count maps. The point cut is held in a static field, so the constructor
 * that takes one replaces it for every instance and for the static helpers. The no-argument
 * constructor leaves whatever was set earlier.
 */
package aries.control.bci.filter;

import aries.base.StrictAssociateBaseConfigValue;
import aries.control.IFilter;
import aries.control.bci.pointcut.AbstractConnectionPointCut;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class ConnectionFilter extends AbstractFilter implements IFilter {

    private static AbstractConnectionPointCut pointCut = null;

    public ConnectionFilter() {
        super();
    }

    public ConnectionFilter(AbstractConnectionPointCut pointCut) {
        super();
        ConnectionFilter.pointCut = pointCut;
    }

    @Override
    public boolean isA(ClassWrapper cw) {
        return this.isA(cw.getClassName());
    }

    @Override
    public boolean isA(String className) {
        // Until some instance has been built with a point cut, no class matches.
        if (className == null || pointCut == null) {
            return false;
        }
        // The data source check comes first because it does not depend on the point cut maps.
        if (ConnectionFilter.isADataSource(className)) {
            return true;
        }
        // Each map may be null; a null map is treated as having no entries.
        if (pointCut.getConnectionGet() != null) {
            if (pointCut.getConnectionGet().containsKey(className)) {
                return true;
            }
        }
        if (pointCut.getConnectionClose() != null) {
            if (pointCut.getConnectionClose().containsKey(className)) {
                return true;
            }
        }
        if (pointCut.getConnectionCount() != null) {
            if (pointCut.getConnectionCount().containsKey(className)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isADataSource(String name) {
        return StrictAssociateBaseConfigValue.isJdbcDataSourceClass(name);
    }

    /**
     * Unlike isA, this helper consults only the get map, and the one below only the close map.
     */
    public static boolean isAGetClass(String name) {
        return name != null && pointCut.getConnectionGet() != null
                && pointCut.getConnectionGet().containsKey(name);
    }

    public static boolean isACloseClass(String name) {
        return name != null && pointCut.getConnectionClose() != null
                && pointCut.getConnectionClose().containsKey(name);
    }
}
