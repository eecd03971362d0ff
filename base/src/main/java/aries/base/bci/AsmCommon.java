/*
 * Generates ASM instruction sequences that capture an instrumented method's arguments and return
 * value as objects, and keeps two class-name lookup tables for external and database call type
 * codes. aloadArgs emits bytecode that builds a Parameter, fills it with this and each argument
 * through type-specific set overloads, and leaves it on the operand stack. aloadWrapReturn expects
 * the return value on the stack and saves it in a new local. It then emits code that keeps the
 * original value while also pushing an optional descriptor string and an Object form of the value.
 * Both tables are static and shared by every caller.
 */
package aries.base.bci;

import aries.core.RemoteCallTypeDef;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.StringKeyHashtable;

public class AsmCommon {
   private AsmCommon() {}
   public static final String PARAMETER_CLASS_NAME = "aries.base.Parameter";
   public static final Type PARAMETER_CLASS_TYPE = Type.getType(AsmUtility.toClassDesc(PARAMETER_CLASS_NAME));
   public static final Type OBJECT_CLASS_TYPE = Type.getType(Object.class);
   private static final String TO_OBJECT_METHOD = "toObject";
   /**
    * Maps a class name to a call type code; values go in as boxed bytes and are read back as
    * Number.
    */
   private static final StringKeyHashtable externalCallTypes = new StringKeyHashtable();
   private static final StringKeyHashtable dbCallTypes = new StringKeyHashtable();

   public static void putExternalCallType(String key, byte type) {
      externalCallTypes.put(key, type);
   }

   /**
    * Returns 0 for a class name that was never registered.
    */
   public static byte getExternalCallType(String className) {
      Number n = (Number)externalCallTypes.get(className);
      if (n != null) {
         return n.byteValue();
      } else {
         return 0;
      }
   }

   public static void putDBCallType(String key, byte type) {
      dbCallTypes.put(key, type);
   }

   /**
    * Unregistered names fall back to RemoteCallTypeDef.UNKNOWN_SQL_DATABASE, not 0 as in
    * getExternalCallType.
    */
   public static byte getDBCallType(String className) {
      Number n = (Number)dbCallTypes.get(className);
      if (n != null) {
         return n.byteValue();
      } else {
         return RemoteCallTypeDef.UNKNOWN_SQL_DATABASE;
      }
   }

   /**
    * The emitted code pushes one reference: null for a static method with no arguments, otherwise
    * the filled Parameter. An instance method with no arguments still gets a Parameter carrying
    * only this. localVar must hold a reference, since the Parameter is stored there and reloaded
    * for each setter. Example: instance (ILjava/lang/String;J)V emits new Parameter(3), setThis,
    * set(0, int), setFirstString(1, String), set(2, long).
    */
   public static void aloadArgs(InsnList result, MethodNode method, LocalVariableNode localVar, String order) throws IllegalAccessError {
      Type[] argTypes = Type.getArgumentTypes(method.desc);
      if (argTypes.length == 0 && AsmUtility.isStatic(method)) {
         result.add(new InsnNode(Opcodes.ACONST_NULL));
      } else {
         result.add(AsmUtility.createNewNode(PARAMETER_CLASS_NAME));
         result.add(new InsnNode(Opcodes.DUP));
         result.add(AsmUtility.createPushNode(argTypes.length));
         result.add(AsmUtility.createMethodInsn(Opcodes.INVOKESPECIAL, PARAMETER_CLASS_NAME, "<init>", Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE)));
         result.add(AsmUtility.createASTORE(localVar));
         // argIndex counts this as position 0 in an instance method, so after setThis, declared
         // argument 0 is read at position 1. This offset is kept apart from the Parameter slot i.
         int argIndex = 0;
         if (!AsmUtility.isStatic(method)) {
            result.add(AsmUtility.createALOAD(localVar));
            result.add(AsmUtility.createALOAD(AsmUtility.getArgumentIndex(method, argIndex)));
            result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "setThis", "(Ljava/lang/Object;)V"));
            ++argIndex;
         }

         set(argTypes, result, method, localVar, argIndex);
         // setParamOrder is emitted only when an order string is given; null skips it.
         if (order != null) {
            result.add(AsmUtility.createALOAD(localVar));
            result.add(AsmUtility.createPushNode(order));
            result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "setParamOrder", "(Ljava/lang/String;)V"));
         }

         // Reloads the Parameter so it is left on the stack as the result of the emitted sequence.
         result.add(AsmUtility.createALOAD(localVar));
      }
   }

   private static void set(Type[] argTypes, InsnList result, MethodNode method, LocalVariableNode localVar, int argumentIndex) {
      boolean isFirstString = true;
      int argIndex = argumentIndex;

      // Each iteration pushes the Parameter, the 0-based declared index i and the argument value,
      // then invokes the set overload for the ASM type sort (1 boolean through 8 double, 9 array,
      // 10 object).
      for(int i = 0; i < argTypes.length; ++i) {
         Type type = argTypes[i];
         switch (type.getSort()) {
            // Sorts 1 to 5 all use ILOAD because the JVM keeps boolean, char, byte and short
            // locals as int; only the setter descriptor differs.
            case 1:
               set(result, method, localVar, i, argIndex, "(IZ)V");
               break;
            case 2:
               set(result, method, localVar, i, argIndex, "(IC)V");
               break;
            case 3:
               set(result, method, localVar, i, argIndex, "(IB)V");
               break;
            case 4:
               set(result, method, localVar, i, argIndex, "(IS)V");
               break;
            case 5:
               set(result, method, localVar, i, argIndex, "(II)V");
               break;
            case 6:
               setFloat(result, method, localVar, i, argIndex);
               break;
            case 7:
               setLong(result, method, localVar, i, argIndex);
               break;
            case 8:
               setDouble(result, method, localVar, i, argIndex);
               break;
            case 9:
            case 10:
               setObject(result, method, localVar, i, argIndex);
               // Only the first String-typed argument goes to setFirstString; later Strings, other
               // objects and arrays go to set(int, Object). Example: static
               // (Ljava/lang/String;Ljava/lang/String;)V emits setFirstString(0, ...) then set(1,
               // ...).
               if (isFirstString && type.getDescriptor().equals("Ljava/lang/String;")) {
                  result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "setFirstString", "(ILjava/lang/String;)V"));
                  isFirstString = false;
               } else {
                  result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "set", "(ILjava/lang/Object;)V"));
               }
               break;
            // Argument descriptors cannot contain void or method sorts, so only an unexpected type
            // reaches this branch.
            default:
               throw new IllegalAccessError("Unknown type.." + type);
         }

         ++argIndex;
      }

   }

   private static void set(InsnList result, MethodNode method, LocalVariableNode localVar, int i, int argIndex, String signature) {
      result.add(AsmUtility.createALOAD(localVar));
      result.add(AsmUtility.createPushNode(i));
      result.add(AsmUtility.createILOAD(AsmUtility.getArgumentIndex(method, argIndex)));
      result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "set", signature));
   }

   private static void setFloat(InsnList result, MethodNode method, LocalVariableNode localVar, int i, int argIndex) {
      result.add(AsmUtility.createALOAD(localVar));
      result.add(AsmUtility.createPushNode(i));
      result.add(AsmUtility.createFLOAD(AsmUtility.getArgumentIndex(method, argIndex)));
      result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "set", "(IF)V"));
   }

   private static void setLong(InsnList result, MethodNode method, LocalVariableNode localVar, int i, int argIndex) {
      result.add(AsmUtility.createALOAD(localVar));
      result.add(AsmUtility.createPushNode(i));
      result.add(AsmUtility.createLLOAD(AsmUtility.getArgumentIndex(method, argIndex)));
      result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "set", "(IJ)V"));
   }

   private static void setDouble(InsnList result, MethodNode method, LocalVariableNode localVar, int i, int argIndex) {
      result.add(AsmUtility.createALOAD(localVar));
      result.add(AsmUtility.createPushNode(i));
      result.add(AsmUtility.createDLOAD(AsmUtility.getArgumentIndex(method, argIndex)));
      result.add(AsmUtility.createINVOKEVIRTUAL(PARAMETER_CLASS_NAME, "set", "(ID)V"));
   }

   /**
    * Leaves Parameter, index and value on the stack without invoking anything; the caller then
    * adds setFirstString or set.
    */
   private static void setObject(InsnList result, MethodNode method, LocalVariableNode localVar, int i, int argIndex) {
      result.add(AsmUtility.createALOAD(localVar));
      result.add(AsmUtility.createPushNode(i));
      result.add(AsmUtility.createALOAD(AsmUtility.getArgumentIndex(method, argIndex)));
   }

   /**
    * Passes no descriptor, so nothing is pushed between the kept return value and its Object form.
    */
   public static void aloadWrapReturn(InsnList result, MethodNode method, String tmpVarName, LabelNode start, LabelNode end) {
      aloadWrapReturn(result, method, Type.getReturnType(method.desc), (String)null, tmpVarName, start, end);
   }

   public static void aloadWrapReturn(InsnList result, MethodNode method, String fullDescriptor, String tmpVarName, LabelNode start, LabelNode end) {
      aloadWrapReturn(result, method, Type.getReturnType(method.desc), fullDescriptor, tmpVarName, start, end);
   }

   /**
    * After the emitted code, the stack holds the original return value, then fullDescriptor if
    * non-null, then an Object form. Primitives are boxed through Parameter.toObject, arrays and
    * objects are the same reference, and void (the default branch) expects no value and pushes
    * only the descriptor and null. The temporary local tmpVarName spans start to end.
    */
   private static void aloadWrapReturn(InsnList result, MethodNode method, Type returnType, String fullDescriptor, String tmpVarName, LabelNode start, LabelNode end) {
      switch (returnType.getSort()) {
         case 1:
            toObject(result, AsmUtility.addNewLocalVariable(method, tmpVarName, Type.BOOLEAN_TYPE, start, end), fullDescriptor, "(Z)Ljava/lang/Object;");
            break;
         case 2:
            toObject(result, AsmUtility.addNewLocalVariable(method, tmpVarName, Type.CHAR_TYPE, start, end), fullDescriptor, "(C)Ljava/lang/Object;");
            break;
         case 3:
            toObject(result, AsmUtility.addNewLocalVariable(method, tmpVarName, Type.BYTE_TYPE, start, end), fullDescriptor, "(B)Ljava/lang/Object;");
            break;
         case 4:
            toObject(result, AsmUtility.addNewLocalVariable(method, tmpVarName, Type.SHORT_TYPE, start, end), fullDescriptor, "(S)Ljava/lang/Object;");
            break;
         case 5:
            toObject(result, AsmUtility.addNewLocalVariable(method, tmpVarName, Type.INT_TYPE, start, end), fullDescriptor, "(I)Ljava/lang/Object;");
            break;
         case 6:
            floatToObject(result, method, fullDescriptor, tmpVarName, start, end);
            break;
         case 7:
            longToObject(result, method, fullDescriptor, tmpVarName, start, end);
            break;
         case 8:
            doubleToObject(result, method, fullDescriptor, tmpVarName, start, end);
            break;
         case 9:
         case 10:
            objectToObject(result, method, fullDescriptor, tmpVarName, start, end);
            break;
         default:
            createPushNodeForFullDescriptor(result, fullDescriptor);
            result.add(AsmUtility.createACONST_NULL());
      }

   }

   /**
    * Storing then reloading keeps a copy of the value beneath the optional descriptor; the second
    * load feeds toObject, whose descriptor takes only the primitive, so the descriptor string
    * stays on the stack. ISTORE and ILOAD serve every int-category sort; the local's declared type
    * comes from the caller.
    */
   private static void toObject(InsnList result, LocalVariableNode localVariable, String fullDescriptor, String signature) {
      result.add(AsmUtility.createISTORE(localVariable));
      result.add(AsmUtility.createILOAD(localVariable));
      createPushNodeForFullDescriptor(result, fullDescriptor);
      result.add(AsmUtility.createILOAD(localVariable));
      result.add(AsmUtility.createMethodInsn(Opcodes.INVOKESTATIC, PARAMETER_CLASS_NAME, TO_OBJECT_METHOD, signature));
   }

   /**
    * Uses the same store, reload, descriptor, reload sequence as toObject, with float loads and
    * stores and the float overload of toObject.
    */
   private static void floatToObject(InsnList result, MethodNode method, String fullDescriptor, String tmpVarName, LabelNode start, LabelNode end) {
      LocalVariableNode r = AsmUtility.addNewLocalVariable(method, tmpVarName, Type.FLOAT_TYPE, start, end);
      result.add(AsmUtility.createFSTORE(r));
      result.add(AsmUtility.createFLOAD(r));
      createPushNodeForFullDescriptor(result, fullDescriptor);
      result.add(AsmUtility.createFLOAD(r));
      result.add(AsmUtility.createINVOKESTATIC(PARAMETER_CLASS_NAME, TO_OBJECT_METHOD, "(F)Ljava/lang/Object;"));
   }

   private static void doubleToObject(InsnList result, MethodNode method, String fullDescriptor, String tmpVarName, LabelNode start, LabelNode end) {
      LocalVariableNode r = AsmUtility.addNewLocalVariable(method, tmpVarName, Type.DOUBLE_TYPE, start, end);
      result.add(AsmUtility.createDSTORE(r));
      result.add(AsmUtility.createDLOAD(r));
      createPushNodeForFullDescriptor(result, fullDescriptor);
      result.add(AsmUtility.createDLOAD(r));
      result.add(AsmUtility.createINVOKESTATIC(PARAMETER_CLASS_NAME, TO_OBJECT_METHOD, "(D)Ljava/lang/Object;"));
   }

   /**
    * Uses the same pattern with long loads and stores and the long overload of toObject.
    */
   private static void longToObject(InsnList result, MethodNode method, String fullDescriptor, String tmpVarName, LabelNode start, LabelNode end) {
      LocalVariableNode r = AsmUtility.addNewLocalVariable(method, tmpVarName, Type.LONG_TYPE, start, end);
      result.add(AsmUtility.createLSTORE(r));
      result.add(AsmUtility.createLLOAD(r));
      createPushNodeForFullDescriptor(result, fullDescriptor);
      result.add(AsmUtility.createLLOAD(r));
      result.add(AsmUtility.createINVOKESTATIC(PARAMETER_CLASS_NAME, TO_OBJECT_METHOD, "(J)Ljava/lang/Object;"));
   }

   /**
    * No toObject call is needed: a reference is already an Object, so the second ALOAD is itself
    * the Object form.
    */
   private static void objectToObject(InsnList result, MethodNode method, String fullDescriptor, String tmpVarName, LabelNode start, LabelNode end) {
      LocalVariableNode r = AsmUtility.addNewLocalVariable(method, tmpVarName, Type.getType(Object.class), start, end);
      result.add(AsmUtility.createASTORE(r));
      result.add(AsmUtility.createALOAD(r));
      createPushNodeForFullDescriptor(result, fullDescriptor);
      result.add(AsmUtility.createALOAD(r));
   }

   /**
    * Returns only the invoked method's name, not its owner or descriptor, so overloads and
    * same-named methods on different classes give the same result.
    */
   public static String whatCalledMethod(MethodInsnNode ins) {
      return ins.name;
   }

   /**
    * A null descriptor pushes nothing, so the stack is one entry shorter; callers must know
    * whether they passed one.
    */
   private static void createPushNodeForFullDescriptor(InsnList result, String fullDescriptor) {
      if (fullDescriptor != null) {
         result.add(AsmUtility.createPushNode(fullDescriptor));
      }

   }
}
