/*
 * Appends a new field to a parsed class. The public overload always uses public transient access,
 * and the private one builds the field node and adds it to the class's field list.
 */
package aries.control.bci.asm;

import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class AsmAddField {
    public void addField(ClassWrapper classNode, String fieldName, Type type) {
        addField(classNode, fieldName, Opcodes.ACC_TRANSIENT | Opcodes.ACC_PUBLIC, type);
    }

    private void addField(ClassWrapper classNode, String fieldName, int access, Type type) {
        classNode.fields.add(AsmUtility.createField(access, type, fieldName));
    }

}
