/*
 * Holds the TryCatchWrapper used for hook wrapping, starting with the inlining variant; setMethod
 * swaps in a fresh JSR/RET or inlining wrapper, and getInstance returns the current one.
 */
package aries.control.bci.pointcut;

import aries.control.bci.asm.util.InliningTryCatchWrapper;
import aries.control.bci.asm.util.JsrRetTryCatchWrapper;
import aries.control.bci.asm.util.TryCatchWrapper;

public class TryCatchWrapperSelector {
	private static TryCatchWrapper instance = new InliningTryCatchWrapper();

	public static synchronized void setMethod(boolean preferJsrRetInstruction) {
		if (preferJsrRetInstruction) {
			instance = new JsrRetTryCatchWrapper();
		} else {
			instance = new InliningTryCatchWrapper();
		}
	}

	public static TryCatchWrapper getInstance() {
		return instance;
	}
}
