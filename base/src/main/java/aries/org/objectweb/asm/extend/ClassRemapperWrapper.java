package aries.org.objectweb.asm.extend;

import aries.base.AsmApi;
import aries.org.objectweb.asm.ClassVisitor;
import aries.org.objectweb.asm.commons.ClassRemapper;
import aries.org.objectweb.asm.commons.Remapper;

/**
 * Copies a class into the visitor with the type names mapped by the remapper.
 */
public class ClassRemapperWrapper extends ClassRemapper {

    public ClassRemapperWrapper(ClassVisitor classVisitor, Remapper remapper) {
        super(AsmApi.VERSION, classVisitor, remapper);
    }
}
