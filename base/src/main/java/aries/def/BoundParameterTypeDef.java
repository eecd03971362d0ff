package aries.def;

import aries.annotaion.ClientDef;

/**
 * 서비스 구성요소의 bound parameter type 코드 정의
 */
@ClientDef
public class BoundParameterTypeDef {
    /**
     * 문자열 타입
     */
    public final static byte STRING = 1;
    /**
     * 수 타입
     */
    public final static byte NUMERIC = 2;

	/**
	 * Only two types exist, and any other byte matches nothing here.
	 */
	private BoundParameterTypeDef() {
	}
}
