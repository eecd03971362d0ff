package aries.base;

/**
 * The transformer that the control module installs ({@link ModuleManager#setRealTransformer(IRealTransformer)}):
 * the agent's one {@code ClassFileTransformer} hands every class to it.
 */
public interface IRealTransformer {

    /**
     * @return the new class bytes, or null (or the given bytes) when the class stays as it is
     */
    byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classfileBuffer);
}
