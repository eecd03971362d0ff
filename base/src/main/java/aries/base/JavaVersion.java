package aries.base;

/**
 * The version of the running JVM, compared through {@link ClassFileVersion}.
 */
public class JavaVersion {

    private static final String JBOSS_MODULES_SYSTEM_PKGS = "jboss.modules.system.pkgs";

    private static final ClassFileVersion CURRENT = current(System.getProperty("java.specification.version"));

    private JavaVersion() {
    }

    private static ClassFileVersion current(String version) {
        try {
            return ClassFileVersion.ofJavaVersion(version);
        } catch (RuntimeException e) {
            // newer than every known version
            return ClassFileVersion.JAVA_V23;
        }
    }

    public static boolean is(ClassFileVersion version) {
        return CURRENT.is(version);
    }

    public static boolean isGreaterThan(ClassFileVersion version) {
        return CURRENT.isGreaterThan(version);
    }

    public static boolean isLessThan(ClassFileVersion version) {
        return CURRENT.isLessThan(version);
    }

    /**
     * Add packages to the system property jboss.modules.system.pkgs (the packages every JBoss module sees).
     *
     * @param packages comma-separated packages, e.g. ",aries"
     */
    public static void setJbossModulesSystemPkgs(String packages) {
        if (packages == null || packages.isEmpty()) {
            return;
        }
        String added = packages.startsWith(",") ? packages.substring(1) : packages;
        try {
            String current = System.getProperty(JBOSS_MODULES_SYSTEM_PKGS);
            if (current == null || current.isEmpty()) {
                System.setProperty(JBOSS_MODULES_SYSTEM_PKGS, added);
            } else if (!("," + current + ",").contains("," + added + ",")) {
                System.setProperty(JBOSS_MODULES_SYSTEM_PKGS, current + "," + added);
            }
        } catch (SecurityException e) {
            // the property stays as it is
        }
    }
}
