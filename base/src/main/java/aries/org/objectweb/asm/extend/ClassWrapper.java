package aries.org.objectweb.asm.extend;

import aries.base.AsmApi;
import aries.base.Hooking;
import aries.org.objectweb.asm.ClassReader;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.tree.ClassNode;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A class being patched: the tree of the class file, one MethodWrapper per method, and its names in the
 * dotted form that the configuration uses. The super classes and interfaces up the hierarchy are read from
 * the class files of the loader of the class being transformed (Hooking.CONTEXT), no class is loaded.
 */
public class ClassWrapper extends ClassNode {

    public final List<MethodWrapper> methodWrappers = new ArrayList<MethodWrapper>();

    private String[] allSuperClassNames;
    private String[] allInterfaceNames;

    public ClassWrapper() {
        super(AsmApi.VERSION);
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        methodWrappers.clear();
        for (MethodNode method : methods) {
            methodWrappers.add(new MethodWrapper(method));
        }
    }

    public String getClassName() {
        return AsmUtility.convertForAgent(name);
    }

    public String getSuperClassName() {
        return AsmUtility.convertForAgent(superName);
    }

    public String[] getInterfaceNames() {
        String[] names = new String[interfaces.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = AsmUtility.convertForAgent(interfaces.get(i));
        }
        return names;
    }

    public boolean isInterface() {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    /**
     * @return the super class, its super class and so on up to java.lang.Object, as far as their class files are found
     */
    public String[] getAllSuperClassNames() {
        if (allSuperClassNames == null) {
            ClassLoader loader = Hooking.CONTEXT.get();
            List<String> names = new ArrayList<String>();
            for (String superClass = superName; superClass != null; ) {
                names.add(AsmUtility.convertForAgent(superClass));
                ClassReader reader = AsmUtility.readClassOrNull(loader, superClass);
                superClass = reader != null ? reader.getSuperName() : null;
            }
            allSuperClassNames = names.toArray(new String[0]);
        }
        return allSuperClassNames;
    }

    /**
     * @return every interface that the class implements, directly, through its super classes or through super interfaces
     */
    public String[] getAllInterfaceNames() {
        if (allInterfaceNames == null) {
            ClassLoader loader = Hooking.CONTEXT.get();
            Set<String> names = new LinkedHashSet<String>();
            addInterfaces(loader, interfaces.toArray(new String[0]), names);
            for (String superClass = superName; superClass != null; ) {
                ClassReader reader = AsmUtility.readClassOrNull(loader, superClass);
                if (reader == null) {
                    break;
                }
                addInterfaces(loader, reader.getInterfaces(), names);
                superClass = reader.getSuperName();
            }
            List<String> dotted = new ArrayList<String>(names.size());
            for (String name : names) {
                dotted.add(AsmUtility.convertForAgent(name));
            }
            allInterfaceNames = dotted.toArray(new String[0]);
        }
        return allInterfaceNames;
    }

    private static void addInterfaces(ClassLoader loader, String[] interfaces, Set<String> names) {
        for (String interfaceName : interfaces) {
            if (names.add(interfaceName)) {
                ClassReader reader = AsmUtility.readClassOrNull(loader, interfaceName);
                if (reader != null) {
                    addInterfaces(loader, reader.getInterfaces(), names);
                }
            }
        }
    }
}
