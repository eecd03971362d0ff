/*
 * Singleton that reports the agent's implementation and specification versions, taken from the
 * aries.base package data when present and otherwise from built-in constants. The constructor
 * calls both getters while the fields are still null, so the getters compute the values at that
 * point.
 */
package aries.base;

public class AgentVersion implements  Version {
    private static final String IMPLEMENTATION_VERSION = "5.6.4.2";
    private static final String SPECIFICATION_VERSION = "5.6.4.2";

    private final Package pkg = Package.getPackage("aries.base");

    private String implementationVersion;
    private String specificationVersion;

    private AgentVersion() {
        implementationVersion = getImplementationVersion();
        specificationVersion = getSpecificationVersion();
    }

    private static class SingletonHelper{
        private static final AgentVersion INSTANCE = new AgentVersion();
    }

    public static AgentVersion getInstance(){
        return AgentVersion.SingletonHelper.INSTANCE;
    }

    /**
     * get Implementation Version.
     *
     * @return Implementation Version
     */
    @Override
    public String getImplementationVersion() {
        if (implementationVersion != null) {
            return implementationVersion;
        }

        // Package data is used only when it does not start with "1."; it is returned without being
        // stored, so each call re-reads the package, whereas the constant fallback below is cached
        // in the field.
        if (pkg != null && pkg.getImplementationVersion() != null
                && !pkg.getImplementationVersion().startsWith("1.")) {
            return pkg.getImplementationVersion();
        }
        implementationVersion = IMPLEMENTATION_VERSION;
        return implementationVersion;
    }

    /**
     * get Specification Version.
     *
     * @return Specification Version
     */
    @Override
    public String getSpecificationVersion() {
        if (specificationVersion != null) {
            return specificationVersion;
        }
        if (pkg != null && pkg.getSpecificationVersion() != null) {
            return pkg.getSpecificationVersion();
        }
        specificationVersion = SPECIFICATION_VERSION;
        return specificationVersion;
    }
}
