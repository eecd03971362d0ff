package aries.version;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VersionComparatorTest {

    private static int sign(String v1, String v2) {
        return Integer.signum(VersionComparator.compare(v1, v2));
    }

    @Test
    void partsCompareAsNumbersThenText() {
        assertEquals(1, sign("5.6.0.20", "5.6.0.9"));
        assertEquals(-1, sign("5.5.2.1", "5.5.2.3"));
        assertEquals(0, sign("5.6", "5.6.0.0"));
        assertEquals(0, sign("5.06.1", "5.6.1"));
        assertEquals(1, sign("5.6.0.123456789012345678901", "5.6.0.99"));
        assertEquals(-1, sign("5.6.0-SNAPSHOT", "5.6.0"));
        assertEquals(-1, sign("5.6.0-RC1", "5.6.0-rc2"));
        assertEquals(-1, sign(null, "5.0.0"));
        assertEquals(0, sign(null, ""));
    }
}
