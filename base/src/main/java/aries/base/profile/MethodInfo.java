package aries.base.profile;

/**
 * Name and descriptor of a tracer method that patched code calls.
 */
public class MethodInfo {

    private final String name;
    private final String descriptor;

    public MethodInfo(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
