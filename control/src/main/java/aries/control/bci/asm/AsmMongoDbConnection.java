/*
 * Rewrites MongoDB driver classes so that connection life-cycle events reach static hooks in
 * ProfileMongoDBConnection. patch picks an injection by exact class name and builds an anonymous
 * InjectionMongoDBConnection. Its patch walks every method and hands each one named like the start
 * point or the end point to the matching override. The overrides insert bytecode, mostly before
 * every return, that pushes the instance plus a field, argument or return value and then calls the
 * hook. The shared Builder supplies the name of the field added to internal connections and the
 * prefix for locals that hold return values.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.base.profile.ProfileMongoDBConnection;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.InstructionFactory;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmMongoDbConnection implements Patch {

    /**
     * Read only for builder.type.fieldName(), which names the added connection field and prefixes
     * the locals used with aloadWrapReturn.
     */
    private final Builder builder;

    public AsmMongoDbConnection(Builder builder) {
        this.builder = builder;
    }

    /**
     * Each of these predicates compares the whole binary class name with String.equals, so a
     * subclass or a differently packaged copy of the driver does not match.
     */
    public boolean isLegacyInternalConnection(String className) {
        return className.equals("com.mongodb.DBPort");
    }

    public boolean isLegacyWrappedConnection(String className) {
        return className.equals("com.mongodb.DBTCPConnector$MyPort");
    }

    public boolean isWrappedConnection(String className) {
        return className.equals("com.mongodb.connection.DefaultConnectionPool$PooledConnection");
    }

    public boolean isMongoDBJMXMBeanServerLegacy(String className) {
        // Either of two package locations counts as the legacy JMX server class.
        return className.equals("com.mongodb.util.management.jmx.JMXMBeanServer") || className.equals("com.mongodb.management.jmx.JMXMBeanServer");
    }

    public boolean isMongoDBJMXMBeanServer(String className) {
        return className.equals("com.mongodb.internal.management.jmx.JMXMBeanServer");
    }

    @Override
    public boolean patch(ClassWrapper cw) {
        // Names are binary names with '$' for nested classes, as in DBTCPConnector$MyPort; DBPort
        // is sent to the same injection as InternalStreamConnection, so it also gets the added
        // field, the init hook and the close hook.
        String className = cw.getClassName();
        // internal connection(old version & new version).
        if (className.equals("com.mongodb.connection.InternalStreamConnection") || className.equals("com.mongodb.DBPort") )
            return injectionInternalConnection(cw);
        // wrapped connection(old version)
        else if ( isLegacyWrappedConnection(className) )
            return injectionLegacyWrappedConnection(cw);
        // wrapped connection(new version)
        else if ( isWrappedConnection(className) )
            return injectionWrappedConnection(cw, className);
        // A class matching none of the names is left untouched and reported as not patched.
        return false;
    }

    private boolean injectConnectionPool(ClassWrapper clazz) {
        // Every method named getPooledConnection gets connectionAllocateFromPool before each
        // return; no end point is requested, so the result depends only on finding that method.
        return new InjectionMongoDBConnection(clazz, "getPooledConnection", null) {
            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {

                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, new InstructionFactory() {
                    final LocalVariableNode tempLocalValue = AsmUtility.addNewLocalVariable(methodWrapper.mn, "_j5_mongodb_connection_pooled_", Type.getType(Object.class), new LabelNode(), new LabelNode());

                    @Override
                    public InsnList create() {
                        InsnList code = new InsnList();
                        code.add(AsmUtility.createALOAD(0)); // this.
                        code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "connectionAllocateFromPool", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"));
                        return code;
                    }
                });
                return true;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {
                return true;
            }
        }.patch();
    }

    private boolean injectionInternalConnection(ClassWrapper clazz) {
        // Constructors get an init hook whose result is stored in an added field, and close gets a
        // close hook that receives that field; the class counts as patched only if both a
        // constructor and a close method were found.
        return new InjectionMongoDBConnection(clazz, "<init>", "close") {

            // This initializer runs when the anonymous instance is created, before patch() walks
            // the methods, so the field is ensured even when no target method matches.
            FieldNode connectionKey = AsmUtility.ensureField(clazz, builder.type.fieldName());

            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {
                // The method reference serves as the instruction factory, so getCode can be asked
                // for new nodes at each return site; an ASM node can belong to only one InsnList.
                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, this::getCode);
                return true;
            }

            private InsnList getCode() {
                // Stack, bottom to top: this for the final PUTFIELD, then this and the current
                // field value (or null) as the two hook arguments; the hook's Object result
                // replaces those two and is written back into the field.
                InsnList code = new InsnList();
                code.add(AsmUtility.createALOAD(0)); // this.
                code.add(AsmUtility.createALOAD(0)); // this.
                if (connectionKey != null) {
                    code.add(AsmUtility.createALOAD(0)); // this.
                    code.add(AsmUtility.createGETFIELD(clazz, connectionKey));
                } else {
                    code.add(AsmUtility.createACONST_NULL());
                }
                code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "internalConnectionInit",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"));
                code.add(AsmUtility.createPUTFIELD(clazz, connectionKey));
                return code;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {
                // The close hook is passed this and the field value, which is the object the init
                // hook returned for this instance.
                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    code.add(AsmUtility.createALOAD(0)); // this.
                    if (connectionKey != null) {
                        code.add(AsmUtility.createALOAD(0)); // this.
                        code.add(AsmUtility.createGETFIELD(clazz, connectionKey));
                    } else {
                        code.add(AsmUtility.createACONST_NULL());
                    }
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "internalConnectionClose",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V"));
                    return code;
                });
                return true;
            }
        }.patch();
    }

    private boolean injectLegacyInternalConnection(ClassWrapper clazz) {
        // Only close is requested, so the result is true whenever a method named close exists;
        // each close passes this and the _sa field, or a null constant when the class has no such
        // field.
        return new InjectionMongoDBConnection(clazz, null, "close") {
            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {
                return true;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {

                // The lookup is done once per close method, outside the factory, so every return
                // site of that method uses the same result.
                FieldNode serverAddress = AsmUtility.findField(clazz, "_sa", null);

                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    code.add(AsmUtility.createALOAD(0)); // this.
                    if (serverAddress != null) {
                        code.add(AsmUtility.createALOAD(0)); // this.
                        code.add(AsmUtility.createGETFIELD(clazz, serverAddress));
                    } else {
                        code.add(AsmUtility.createACONST_NULL());
                    }
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "internalConnectionClose",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V"));
                    return code;
                });
                return true;
            }
        }.patch();
    }

    private boolean injectConnectionPoolStatistics(ClassWrapper clazz) {
        // Constructors pass this and the serverAddress field to jmxRegister; when the field is
        // absent a null constant is pushed so the stack still matches the two-argument descriptor.
        return new InjectionMongoDBConnection(clazz, "<init>", null) {
            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {
                FieldNode addressField = AsmUtility.findField(clazz, "serverAddress", null);
                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    code.add(AsmUtility.createALOAD(0)); // this.
                    if (addressField == null) {
                        code.add(AsmUtility.createACONST_NULL());
                    } else {
                        code.add(AsmUtility.createALOAD(0)); // this.
                        code.add(AsmUtility.createGETFIELD(clazz, addressField));
                    }
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "jmxRegister", "(Ljava/lang/Object;Ljava/lang/Object;)V"));
                    return code;
                });
                return true;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {
                return true;
            }
        }.patch();
    }

    private boolean injectMongoClient(ClassWrapper clazz) {
        // A method named getDatabase selects the newer client form; without one the start point is
        // null, both points count as patched, and patch returns true with nothing inserted.
        boolean version3 = false;
        for (MethodNode method : clazz.methods) {
            if (method.name.equals("getDatabase")) {
                version3 = true;
                break;
            }
        }

        return new InjectionMongoDBConnection(clazz, version3 ? "getDatabase" : null, null) {
            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {
                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    code.add(AsmUtility.createALOAD(0)); // this.
                    // Stack before the hook: this.getAddress() and then local slot 1, the first
                    // declared argument of getDatabase, passed as the database name String.
                    code.add(AsmUtility.createINVOKEVIRTUAL(clazz.getClassName(), "getAddress", "()Lcom/mongodb/ServerAddress;"));
                    code.add(AsmUtility.createALOAD(1)); // Object databaseName.
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "openDatabase", "(Ljava/lang/Object;Ljava/lang/String;)V"));
                    return code;
                });
                return true;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {
                return true;
            }
        }.patch();
    }

    private boolean injectLegacyMongoDBJMXMBeanServer(ClassWrapper clazz) {
        // Each get method passes a value prepared by aloadWrapReturn, its first argument and a
        // serial number to jmxLegacyRegister; each close passes only this to jmxLegacyUnRegister.
        return new InjectionMongoDBConnection(clazz, "get", "close") {
            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {
                FieldNode serialField = AsmUtility.findField(clazz, "_serial", null);
                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    // AsmCommon.aloadWrapReturn supplies the hook's first argument and is given a
                    // local named from the builder's field name plus the _legacy_jmx_return
                    // suffix.
                    AsmCommon.aloadWrapReturn(code, methodWrapper.mn, builder.type.fieldName() + "_legacy_jmx_return", new LabelNode(), new LabelNode());
                    code.add(AsmUtility.createALOAD(1));
                    // With no _serial field the constant -1 is pushed, keeping the stack in line
                    // with the int parameter of the descriptor.
                    if (serialField == null) {
                        code.add(AsmUtility.createPushNode(-1)); // serial.
                    } else {
                        code.add(AsmUtility.createALOAD(0)); // this.
                        code.add(AsmUtility.createGETFIELD(clazz, serialField));
                    }
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "jmxLegacyRegister", "(Ljava/lang/Object;Ljava/lang/Object;I)V"));
                    return code;
                });
                return true;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {

                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    code.add(AsmUtility.createALOAD(0)); // this.
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "jmxLegacyUnRegister", "(Ljava/lang/Object;)V"));
                    return code;
                });
                return true;
            }
        }.patch();
    }

    private boolean injectionWrappedConnection(ClassWrapper clazz, String className) {
        // Constructors pass the new pooled connection, its server address and the wrapped
        // connection to wrappedConnectionAllocate; close calls wrappedConnectionRelease with this
        // and the wrapped connection.
        return new InjectionMongoDBConnection(clazz, "<init>", "close") {
            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {
                FieldNode wrappedConnection = AsmUtility.findField(clazz, "wrapped", null);
                // The new local carries the ConnectionDescription from the getDescription call to
                // the getServerAddress call; it is added once per constructor and reused at every
                // return of that constructor.
                LocalVariableNode tempLocalValue = AsmUtility.addNewLocalVariable(methodWrapper.mn, "_j5_mongodb_connection_description_", Type.getType(Object.class), new LabelNode(), new LabelNode());
                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    // Trace: getDescription's result goes into the local, leaving the stack empty;
                    // then this, description.getServerAddress() and wrapped (or null) form the
                    // three hook arguments.
                    code.add(AsmUtility.createALOAD(0));
                    code.add(AsmUtility.createINVOKEVIRTUAL(className, "getDescription", "()Lcom/mongodb/connection/ConnectionDescription;"));
                    code.add(AsmUtility.createASTORE(tempLocalValue));
                    code.add(AsmUtility.createALOAD(0));
                    code.add(AsmUtility.createALOAD(tempLocalValue.index));
                    code.add(AsmUtility.createINVOKEVIRTUAL("com.mongodb.connection.ConnectionDescription", "getServerAddress", "()Lcom/mongodb/ServerAddress;"));

                    if (wrappedConnection == null) {
                        code.add(AsmUtility.createACONST_NULL());
                    } else {
                        code.add(AsmUtility.createALOAD(0));
                        code.add(AsmUtility.createGETFIELD(clazz, wrappedConnection));
                    }
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "wrappedConnectionAllocate",
                            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
                    return code;
                });
                return true;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {
                // The list is built once and placed ahead of the existing instructions with
                // insertBefore, so the release hook runs on entry to close rather than at its
                // returns, once per call however many exits close has.
                InsnList code = new InsnList();
                code.add(AsmUtility.createALOAD(0));
                FieldNode innerField = AsmUtility.findField(clazz, "wrapped", null);
                if (innerField != null) {
                    code.add(AsmUtility.createALOAD(0));
                    code.add(AsmUtility.createGETFIELD(clazz, innerField));
                } else {
                    code.add(AsmUtility.createACONST_NULL());
                }
                code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "wrappedConnectionRelease",
                        "(Ljava/lang/Object;Ljava/lang/Object;)V"));
                InstructionCreator.insertBefore(methodWrapper.mn.instructions, code);
                return true;
            }
        }.patch();
    }

    private boolean injectionLegacyWrappedConnection(ClassWrapper cw) {
        // Here the start point is get and the end point is done; both must exist for a true
        // result.
        return new InjectionMongoDBConnection(cw, "get", "done") {
            @Override
            boolean patchStartPoint(MethodWrapper methodWrapper) {

                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    // The allocation hook takes the value prepared by aloadWrapReturn and a null
                    // constant as its second argument.
                    AsmCommon.aloadWrapReturn(code, methodWrapper.mn, builder.type.fieldName() + "_wrapper_return", new LabelNode(), new LabelNode());
                    code.add(AsmUtility.createACONST_NULL());
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(), "wrappedLegacyConnectionAllocate", "(Ljava/lang/Object;Ljava/lang/Object;)V"));
                    return code;
                });
                return true;
            }

            @Override
            boolean patchEndPoint(MethodWrapper methodWrapper) {
                // This is the slot of the first parameter typed DBPort, or -1 when done has none;
                // with -1 a null constant is pushed instead of a local load.
                int internalConnectionIndex = AsmUtility.findFirstArgumentTypes(methodWrapper.mn, "Lcom/mongodb/DBPort;");
                InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
                    InsnList code = new InsnList();
                    code.add(AsmUtility.createALOAD(0));
                    if (internalConnectionIndex != -1) {
                        code.add(AsmUtility.createALOAD(internalConnectionIndex));
                    } else {
                        code.add(AsmUtility.createACONST_NULL());
                    }
                    code.add(AsmUtility.createINVOKESTATIC(ProfileMongoDBConnection.class.getName(),
                            "wrappedLegacyConnectionRelease", "(Ljava/lang/Object;Ljava/lang/Object;)V"));
                    return code;
                });
                return true;
            }
        }.patch();
    }

    /**
     * Holds the target class and two method names, where a null name means that point is not
     * requested; subclasses supply the bytecode for each point and patch decides which methods
     * receive it.
     */
    private abstract class InjectionMongoDBConnection {

        ClassWrapper clazz;
        String startPoint;
        String endPoint;

        public InjectionMongoDBConnection(ClassWrapper clazz, String startPoint, String endPoint) {
            this.clazz = clazz;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        abstract boolean patchStartPoint(MethodWrapper methodWrapper);

        abstract boolean patchEndPoint(MethodWrapper methodWrapper);

        public boolean patch() {
            // Every method whose name matches is handled, so all overloaded constructors are
            // rewritten; the results returned by patchStartPoint and patchEndPoint are ignored.
            Iterator<MethodWrapper> iterator = clazz.methodWrappers.iterator();
            boolean patchConstructor = false;
            boolean patchCloseMethod = false;
            while (iterator.hasNext()) {
                MethodWrapper methodWrapper = iterator.next();
                // String.equals(null) is false, so a null point never matches; because of the
                // else-if, a name equal to both points gets only the start hook.
                if (methodWrapper.mn.name.equals(startPoint)){
                    patchStartPoint(methodWrapper);
                    patchConstructor=true;
                }
                else if (methodWrapper.mn.name.equals(endPoint)) {
                    this.patchEndPoint(methodWrapper);
                    patchCloseMethod=true;
                }
            }

            // A point that is not requested counts as patched.
            if (startPoint == null) {
                patchConstructor = true;
            }

            if (endPoint == null) {
                patchCloseMethod = true;
            }

            // Example: with start <init> and end close, a class that has constructors but no close
            // yields false even though its constructors were already rewritten.
            return patchConstructor && patchCloseMethod;
        }
    }
}
