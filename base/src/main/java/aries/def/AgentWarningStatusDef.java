package aries.def;

import aries.util.FieldNameMap;

/**
 * Warning codes start at 1, and no constant here uses 0.
 */
public class AgentWarningStatusDef {
    /**
     * 구성파일에 대한 접근 권한 없음
     */
    public final static byte PERMISSION_DENIED_DOT_CONFIG = 1;

    /**
     * 적용되지 못한 원격 구성 수정 사항이 존재함
     */
    public final static byte EXIST_PENDING_OPTION = 2;

	public static FieldNameMap names = FieldNameMap.toMap(AgentWarningStatusDef.class);

    /**
     * Private so the class only holds constants and the names map.
     */
    private AgentWarningStatusDef() {
    }
}
