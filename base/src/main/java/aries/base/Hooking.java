package aries.base;

/**
 * The class loader of the class that the transformer is patching, for the time of one transform.
 * RealTransformerImpl sets and removes it; the bytecode writer looks the class hierarchy up through it.
 */
public class Hooking {

    public static final ThreadLocal<ClassLoader> CONTEXT = new ThreadLocal<ClassLoader>();

    private Hooking() {
    }
}
