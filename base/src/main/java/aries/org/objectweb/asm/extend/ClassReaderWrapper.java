package aries.org.objectweb.asm.extend;

import aries.org.objectweb.asm.ClassReader;

/**
 * A ClassReader of class file bytes, or of the class file of an object's class.
 */
public class ClassReaderWrapper extends ClassReader {

    public ClassReaderWrapper(byte[] classfileBuffer) {
        super(classfileBuffer);
    }

    public ClassReaderWrapper(Object object) {
        super(classFileOf(object.getClass()));
    }

    private static byte[] classFileOf(Class<?> clazz) {
        byte[] bytes = AsmUtility.readClassBytesOrNull(clazz.getClassLoader(), clazz.getName());
        if (bytes == null) {
            throw new IllegalArgumentException("no class file for " + clazz.getName());
        }
        return bytes;
    }
}
