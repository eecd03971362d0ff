/*
 * Models Java class-file versions as constants that pair a numeric version with two accepted
 * version-string prefixes. ofJavaVersion maps a runtime version string to the first constant whose
 * prefix matches. The comparison methods order instances by the major part (the low 8 bits) and
 * then by the minor part (the bits from 16 up).
 */
package aries.base;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public class ClassFileVersion {

    public static final ClassFileVersion JAVA_V5 = new ClassFileVersion(49, "1.5", "5");
    public static final ClassFileVersion JAVA_V6 = new ClassFileVersion(50, "1.6", "6");
    public static final ClassFileVersion JAVA_V7 = new ClassFileVersion(51, "1.7", "7");
    public static final ClassFileVersion JAVA_V8 = new ClassFileVersion(52, "1.8", "8");
    public static final ClassFileVersion JAVA_V9 = new ClassFileVersion(53, "9", "1.9");
    public static final ClassFileVersion JAVA_V10 = new ClassFileVersion(54, "10", "1.10");
    public static final ClassFileVersion JAVA_V11 = new ClassFileVersion(55, "11", "1.11");
    public static final ClassFileVersion JAVA_V12 = new ClassFileVersion(56, "12", "1.12");
    public static final ClassFileVersion JAVA_V13 = new ClassFileVersion(57, "13", "1.13");
    public static final ClassFileVersion JAVA_V14 = new ClassFileVersion(58, "14", "1.14");
    public static final ClassFileVersion JAVA_V15 = new ClassFileVersion(59, "15", "1.15");
    public static final ClassFileVersion JAVA_V16 = new ClassFileVersion(60, "16", "1.16");
    public static final ClassFileVersion JAVA_V17 = new ClassFileVersion(61, "17", "1.17");
    public static final ClassFileVersion JAVA_V18 = new ClassFileVersion(62, "18", "1.18");
    public static final ClassFileVersion JAVA_V19 = new ClassFileVersion(63, "19", "1.19");
    public static final ClassFileVersion JAVA_V20 = new ClassFileVersion(64, "20", "1.20");
    public static final ClassFileVersion JAVA_V21 = new ClassFileVersion(65, "21", "1.21");
    public static final ClassFileVersion JAVA_V22 = new ClassFileVersion(66, "22", "1.22");
    public static final ClassFileVersion JAVA_V23 = new ClassFileVersion(66, "23", "1.23");

    /**
     * Packed class-file number; for the constants this is the plain major number, e.g. 52 for Java
     * 8, so their minor part is 0.
     */
    private final int version;
    private final String versionString;
    private final String otherVersionString;

    /**
     * With both strings empty, such an instance would pass the startsWith test for any input, but
     * ofJavaVersion searches only the fixed constants.
     */
    protected ClassFileVersion(int version) {
        this(version, "", "");
    }

    protected ClassFileVersion(int version, String versionString, String otherVersionString) {
        this.version = version;
        this.versionString = versionString;
        this.otherVersionString = otherVersionString;
    }

    public boolean isGreaterThan(ClassFileVersion classFileVersion) {
        return compareTo(classFileVersion) > 0;
    }

    public boolean isLessThan(ClassFileVersion classFileVersion) {
        return compareTo(classFileVersion) < 0;
    }

    /**
     * Scans the constants in ascending order and returns the first match, e.g. "17.0.2" fails
     * every earlier entry ("1.7" and "7" are not prefixes of it) and matches JAVA_V17 through
     * "17"; a string that matches none throws IllegalArgumentException.
     */
    public static ClassFileVersion ofJavaVersion(String javaVersionString) {
        Stream<ClassFileVersion> versions = Arrays.stream(new ClassFileVersion[] {
            JAVA_V5, JAVA_V6, JAVA_V7, JAVA_V8, JAVA_V9,
            JAVA_V10, JAVA_V11, JAVA_V12, JAVA_V13, JAVA_V14,
            JAVA_V15, JAVA_V16, JAVA_V17, JAVA_V18, JAVA_V19,
            JAVA_V20, JAVA_V21, JAVA_V22, JAVA_V23
        });
        // first known version whose version string is a prefix of the given one
        Optional<ClassFileVersion> o = versions.filter(v -> ofJavaVersion(javaVersionString, v)
                != null).findFirst();
        if (o.isPresent()) {
            return o.get();
        }
        throw new IllegalArgumentException("Unknown Java version string: " + javaVersionString);
    }

    /**
     * Returns the constant when the input starts with either of its strings, else null, which the
     * stream filter treats as no match.
     */
    private static ClassFileVersion ofJavaVersion(String versionString, ClassFileVersion classFileVersion) {
        if (versionString.startsWith(classFileVersion.versionString)
            || versionString.startsWith(classFileVersion.otherVersionString)) {
            return classFileVersion;
        }
        return null;
    }

    public short getMajorVersion() {
        // Keeps only the low 8 bits, so 52 gives 52 while 256 would give 0.
        return (short) (version & 0xFF);
    }

    public short getMinorVersion() {
        // Shifts right by 16 bits, so every constant here, each being below 65536, has minor
        // version 0.
        return (short) (version >> 16);
    }

    public boolean is(ClassFileVersion o) {
        return compareTo(o) == 0;
    }

    /**
     * Yields -1, 0 or 1; majors are compared first and minors only break ties, e.g. JAVA_V11
     * against JAVA_V9 gives signum(55 - 53) = 1, so isGreaterThan is true.
     */
    private int compareTo(ClassFileVersion o) {
        return Integer.signum(getMajorVersion() == o.getMajorVersion()
            ? getMinorVersion() - o.getMinorVersion()
            : getMajorVersion() - o.getMajorVersion());
    }
}
