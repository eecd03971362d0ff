package aries.runtime.util;

public class RuntimeConstants {

    /**
     * Connection.nativeSQL("ARIES_CONNECTION_HASHCODE") 가 패치되지 않은 드라이버에서 그대로 돌려주는 문자열의 해시.
     * 이 값이 나오면 연결 객체의 해시 코드를 대신 쓴다.
     */
    public static final int ARIES_CONNECTION_HASHCODE = "ARIES_CONNECTION_HASHCODE".hashCode();

    private RuntimeConstants() {
    }
}
