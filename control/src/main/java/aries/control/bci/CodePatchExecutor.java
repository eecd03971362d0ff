/*
 * Parses a class file and runs a code patch on each matching method. A method matches when its
 * name equals the target method and HookingUtils.isOverMethodBytes does not exclude it for the
 * target class. The class is then written back to bytes.
 */
package aries.control.bci;

import aries.base.log.Logger;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class CodePatchExecutor
{
	private CodePatchExecutor()
	{

	}

	public static byte[] patch(byte[] classfileBuffer, CodePatch pieceInCode, String targetClass, String targetMethod)
	{
		try {
			ClassWrapper cw = AsmUtility.parse(classfileBuffer);
			for (MethodWrapper mw : cw.methodWrappers) {
				if (isContinue(mw, targetClass, targetMethod)) {
					continue;
				}
				pieceInCode.execute(mw);
			}
			return AsmUtility.toBytes(cw);
		} catch (Exception exception) {
			Logger.info("I002", exception);
			return classfileBuffer;
		}
	}
	
	private static boolean isContinue(MethodWrapper mw, String targetClass, String targetMethod)
	{
		// Methods are matched by name only, so every overload of the target method is patched
		// unless the byte check excludes it.
		return mw.mn.name.equals(targetMethod) == false || HookingUtils.isOverMethodBytes(targetClass, mw);
	}
	
}
