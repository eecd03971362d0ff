package aries.core;

/**
 * 시스템에서 사용할 OID를 생성한다.
 * <pre>
 *     상위 16비트 : Host OID
 *     하위 16비트 : Instance OID
 * </pre>
 */
public class SystemOidFactory {
    public static OID create(String systemOidString) {
        return new OID(parse(systemOidString));
    }

    /**
     * 인스턴스 아이디로 oid 생성 <br>
     * oid 형식 : 0x00010000 + 인스턴스 아이디 <br>
     * 인스턴스 아이디가 0이면 에러발생
     */
    public static OID createInstanceOid(short instanceId) {
        // The host half is fixed at 1, so instance 5 gives 0x00010005.
        if (instanceId == 0) throw new IllegalArgumentException();
        return new OID(compose((short) 1, instanceId));
    }

    @Deprecated
    public static OID createHostOid(short hostId) {
        if (hostId == 0) throw new IllegalArgumentException();
        return new OID(compose(hostId, (short) 0));
    }

    /**
     * oid parse
     * @param s oid string ("host:instance", "host" 또는 "*")
     * @return 조합된 oid, "*" 이면 -1, 파싱 실패시 0
     */
    private static int parse(String s) {
        if (s != null && !s.isEmpty()) {
            s = s.trim();
            // "*" gives -1, the same value as "*:*", since compose(-1, -1) is all ones.
            if ("*".equals(s)) return -1;

            try {
                int x = s.indexOf(":");
                // A host alone leaves instance 0, e.g. "3" gives 0x00030000.
                if (x < 0) return compose(Short.parseShort(s), (short) 0);

                String k1 = s.substring(0, x);
                String k2 = s.substring(x + 1);

                short s1 = "*".equals(k1) ? -1 : Short.parseShort(k1);
                short s2 = "*".equals(k2) ? -1 : Short.parseShort(k2);
                return compose(s1, s2);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Host goes in the upper 16 bits. The mask stops a negative instance from sign-extending over
     * the host bits, e.g. compose(1, 5) = 0x00010005 = 65541 and compose(1, -1) = 0x0001FFFF.
     */
    public static int compose(short hostId, short instanceId) {
        return (hostId << 16 | instanceId & 0xFFFF);
    }
}
