/*
 * Adapts ASM method nodes to the pointcut checks. It reads a method's visibility flags for the
 * shared access-mask test, and it asks a method selector whether the method's name and descriptor
 * are selected.
 */
package aries.control.bci;

import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmPointCutUtility
{
	private AsmPointCutUtility()
	{

	}

	public static boolean isOkAccess(byte access, MethodNode mn)
	{
		boolean isPublic = AsmUtility.isPublic(mn);
		boolean isPrivate = AsmUtility.isPrivate(mn);
		boolean isProtected = AsmUtility.isProtected(mn);
		return CommonPointCutUtil.isOkAccess(access, isPublic, isPrivate, isProtected);
	}

	private static boolean isSelected(MethodSelector ms, String methodName, String desc)
	{
		return ms.isSelected(methodName, desc);
	}

	private static boolean isSelected(MethodSelector ms, MethodNode mn)
	{
		return isSelected(ms, mn.name, mn.desc);
	}

	public static boolean isMethodOk(MethodWrapper mw, MethodSelector ms)
	{
		// A null selector selects nothing, so callers get false instead of a NullPointerException.
		return ms != null && isSelected(ms, mw.mn);
	}
}
