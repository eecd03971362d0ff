package aries.control.bci;

import aries.org.objectweb.asm.extend.MethodWrapper;

/**
 * Code that CodePatchExecutor applies to each method of the target name.
 */
public interface CodePatch {

    void execute(MethodWrapper methodWrapper);
}
