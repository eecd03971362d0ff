/*
 * Holds a method name with an optional signature and decides whether two such items match. equals
 * needs both fields equal, while include lets a null signature on this item match any signature.
 */
package aries.control.pointcut;

import aries.control.util.Include;

/**
 * メソッドリストのエントリ<br>
 */
public class MethodItem implements Include {
	final private String method;
	final private String signature;

	public MethodItem(String method, String signature) {
        this.method = method;
        this.signature = signature;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof MethodItem) {
			MethodItem o = (MethodItem) obj;
			if (signature == null) {
				return method.equals(o.method) && o.signature == null;
			}
			return method.equals(o.method) && signature.equals(o.signature);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Only the name is hashed, so items that are equal under equals always share a hash.
		return method.hashCode();
	}

	@Override
	public boolean include(Object obj) {
		if (obj instanceof MethodItem) {
			MethodItem o = (MethodItem) obj;
			// In the wildcard case, ("run", null) includes ("run", "()V"), but ("run", "()V") does
			// not include ("run", null).
			if (signature == null) {
				return method.equals(o.method);
			} else {
				return method.equals(o.method)
						&& signature.equals(o.signature);
			}
		} else {
			return false;
		}
	}

}
