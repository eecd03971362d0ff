/*
 * Base filter for RMI remote classes whose allow uses isA alone, bypassing the inherited
 * anonymous-class ignore rule. isRmi is true only when trace_rmi is enabled, the class is neither
 * java.rmi.Remote itself nor under javax.ejb., and the class implements java.rmi.Remote without
 * any javax.ejb interface.
 */
package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;

public abstract class AbstractRmiFilter extends AbstractFilter {
	
	public boolean allow(ClassWrapper cw) {
		return this.isA(cw);
	}
	
	boolean isRmi(ClassWrapper cw ) {
		return ConfigCache.getBoolean("trace_rmi") && !cw.getClassName().equals("java.rmi.Remote") 
				&& !cw.getClassName().startsWith("javax.ejb.") && this.isImplRemoteInterface(cw);
    }

	/**
	 * Any javax.ejb interface disqualifies the class even when Remote is also present. For
	 * example, interfaces {java.rmi.Remote, javax.ejb.EJBObject} give false, while
	 * {java.rmi.Remote} alone gives true. Failures while reading interfaces are logged at debug
	 * level and treated as not remote.
	 */
	private boolean isImplRemoteInterface(ClassWrapper cw) {
		try {
			String[] interfaceNames = AsmUtility.getAllInterfaceNames(cw);
			boolean bImplEjbInterface = false;
			boolean bImplRemoteInterface = false;
			for (String str : interfaceNames) {
				if (str.startsWith("javax.ejb")) {
					bImplEjbInterface = true;
					break;
				}
			}
			if (!bImplEjbInterface) {
				for (String str : interfaceNames) {
					if (str.equals("java.rmi.Remote")) {
						bImplRemoteInterface = true;
						break;
					}
				}
			}

			return !bImplEjbInterface && bImplRemoteInterface;
		} catch (ArrayIndexOutOfBoundsException e) {
			Logger.debug("I001", e.getMessage());
			return false;
		} catch(Exception e) {
			Logger.debug("I001", e);
			return false;
		}
	}
}
