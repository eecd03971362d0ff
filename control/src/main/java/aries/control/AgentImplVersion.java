/*
 * Reports the implementation and specification versions of the aries.control package through a
 * lazily built singleton. Each getter prefers the package manifest value, falls back to the
 * built-in constant, and caches the result in a field so later calls skip the lookup.
 */
package aries.control;

import aries.base.Version;

public class AgentImplVersion implements Version {

    private static final String IMPLEMENTATION_VERSION = "5.6.4.2";
    private static final String SPECIFICATION_VERSION = "5.6.4.2";

    /**
     * Package.getPackage can return null when the package is not defined yet, so both getters
     * check for null before reading the manifest.
     */
    private final Package aPackage = Package.getPackage("aries.control");
    private String implementationVersion;
    private String specificationVersion;

    /**
     * The getters can be called here because field initializers, including aPackage, run before
     * the constructor body.
     */
    private AgentImplVersion() {
        this.implementationVersion = getImplementationVersion();
        this.specificationVersion = getSpecificationVersion();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHelper {
        private static final AgentImplVersion INSTANCE = new AgentImplVersion();
    }

    public static AgentImplVersion getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public String getImplementationVersion() {
        if (implementationVersion != null) {
            return implementationVersion;
        } else {
            if (aPackage != null && aPackage.getImplementationVersion() != null) {
                implementationVersion = aPackage.getImplementationVersion();
            } else {
                // fall back to the built-in version when the package manifest has none
                implementationVersion = IMPLEMENTATION_VERSION;
            }
            return implementationVersion;
        }
    }

    @Override
    public String getSpecificationVersion() {
        if (specificationVersion != null) {
            return specificationVersion;
        } else {
            if (aPackage != null && aPackage.getSpecificationVersion() != null) {
                specificationVersion = aPackage.getSpecificationVersion();
            } else {
                specificationVersion = SPECIFICATION_VERSION;
            }
            return specificationVersion;
        }
    }

}
