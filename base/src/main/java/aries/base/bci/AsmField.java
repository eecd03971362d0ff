/*
 * Adds a field to a class being built: the public addField declares it public and transient with
 * the given type's descriptor, and no generic signature or constant initial value.
 */
package aries.base.bci;

import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.tree.FieldNode;

public class AsmField {
   public void addField(ClassWrapper classNode, String fieldName, Type type) {
      addField(classNode, fieldName, Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT, type);
   }

   private void addField(ClassWrapper classNode, String fieldName, int access, Type type) {
      classNode.fields.add(new FieldNode(access, fieldName, type.getDescriptor(), null, null));
   }
}
