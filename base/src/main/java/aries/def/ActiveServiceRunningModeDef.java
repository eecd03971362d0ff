/*
 * Holds byte codes for the running modes of an active service, plus a FieldNameMap built from this
 * class.
 */
package aries.def;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

/**
 * 활성화 서비스 수행 방식 정의
 *
 */
@ClientDef
public class ActiveServiceRunningModeDef {
    public final static byte NONE = 0;
    public final static byte SQL = 1;
    public final static byte EXTERNALCALL = 2;
    
	public static FieldNameMap names = FieldNameMap.toMap(ActiveServiceRunningModeDef.class);
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ActiveServiceRunningModeDef() { }
}
