/*
 * Predicates that decide whether a method of a parsed class may be hooked. None of the overloads
 * returns true for a method that HookingUtils.isOverMethodBytes flags for its class. On top of
 * that shared check, the overloads add an optional IFilter, an access-mode check, a match against
 * one or more method names, inner and static restrictions, or constructor-only selection.
 * Overloads taking a bare IFilter without allowInitialized require the filter to be non-null.
 */
package aries.control.pointcut;

import aries.control.IFilter;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class PointCutValidator {

	private PointCutValidator() {
	}

	/**
	 * Since allowInitialized is false, constructors and static initializers are rejected before
	 * the access mode is tested.
	 */
	public static boolean validation(IFilter filter, String className, MethodWrapper mw, byte mode) {
		return validation(filter, className, mw, false)
				&& AsmPointCutUtility.isOkAccess(mode, mw.mn);
	}

	public static boolean validation(IFilter filter, String className, MethodWrapper mw, byte mode, boolean allowInitialized) {
		return validation(filter, className, mw, allowInitialized)
				&& AsmPointCutUtility.isOkAccess(mode, mw.mn);
	}

	/**
	 * Unlike the four-argument boolean overload, this one does not null-check the filter.
	 */
	public static boolean validation(IFilter filter, String className, MethodWrapper mw) {
		if (filter.ignore(mw)) return false;
		return validation(className, mw, false); 
	}
	
	public static boolean validation(IFilter filter, String className, MethodWrapper mw, boolean allowInitialized) {
		if (filter != null) {
			if (filter.ignore(mw)) return false;
		}
		return validation(className, mw, allowInitialized); 
	}

	public static boolean validation(String className, MethodWrapper mw) {
		return validation(className, mw, false);
	}
	
	public static boolean validation(String className, MethodWrapper mw, boolean allowInitialized) {
		if (HookingUtils.isOverMethodBytes(className, mw)) {
			return false;
		}
		if (allowInitialized == true) {
			return true;
		}
		// A name starting with "<" means <init> or <clinit>, and both are excluded unless
		// allowInitialized is set.
		return !mw.mn.name.startsWith("<");
	}
	
	/**
	 * A null targetMethodName accepts any name, constructors included.
	 */
	public static boolean validation(ClassWrapper cw, MethodWrapper mw, String targetMethodName) {
		if (HookingUtils.isOverMethodBytes(cw.getClassName(), mw)) {
			return false;
		} else if (targetMethodName != null && !mw.mn.name.equals(targetMethodName)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A null array accepts every method, while an empty array accepts none.
	 */
	public static boolean validation(ClassWrapper cw, MethodWrapper mw, String[] targetMethodNames) {
		if (HookingUtils.isOverMethodBytes(cw.getClassName(), mw)) {
			return false;
		} else if (targetMethodNames == null) {
			return true;
		} else {
			for (String targetMethodName : targetMethodNames) {
				if (mw.mn.name.equals(targetMethodName)) {
					return true;
				}				
			}
			return false;
		}
	}

	public static boolean validation(ClassWrapper cw, MethodWrapper mw) {
		return validation(cw, mw, false, false);
	}

	public static boolean validation(ClassWrapper cw, MethodWrapper mw, boolean checkInner) {
		return validation(cw, mw, checkInner, false);
	}

	/**
	 * The checks run in order: the inner-class test when checkInner is set, then the static test
	 * when checkStatic is set, then the bytecode-size test.
	 */
	public static boolean validation(ClassWrapper cw, MethodWrapper mw, boolean checkInner, boolean checkStatic) {
		if (checkInner && !AsmUtility.checkTargetWithInner(mw.mn)) {
			return false;
		} else if (checkStatic == true && AsmUtility.isStatic(mw.mn)) {
			return false;
		} else if (HookingUtils.isOverMethodBytes(cw.getClassName(), mw)) {
			return false;
		}
		return true;
	}

	/**
	 * Only <init> passes, so <clinit> is never treated as a constructor here.
	 */
	public static boolean validateConstructor(ClassWrapper cw, MethodWrapper mw) {
		if (HookingUtils.isOverMethodBytes(cw.getClassName(), mw)) {
			return false;
		} else {
			return mw.mn.name.equals("<init>");
		}
	}

	public static boolean validateConstructor(ClassWrapper cw, MethodWrapper mw, MethodSelector selector) {
		return validateConstructor(cw, mw) && AsmPointCutUtility.isMethodOk(mw, selector);
	}

}
