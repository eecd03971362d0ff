package aries.def;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

/**
 * 에러 유형 구분자 정의
 *
 */
@ClientDef
public class ErrorTypeDef {
    /**
     * 서비스실행과정에서 예외가 발생한 에러
     */
    public final static short SERVICE_EXCEPTION = 1001;
    /**
     * 서비스 속도가 너무 느린 것으로 판단되는 서버 성능 이슈
     */
    public final static short BAD_RESPONSE_TIME_APPLICATION = 1002;
    
    /**
     * out of memory 에러
     */
    public final static short OUT_OF_MEMORY = 1003;
    /**
     * db connection close 안하는 에러
     */
    public final static short DB_CONNECTION_UNCLOSED = 1004;
    /**
     * db statement close 안하는 에러
     */
    public final static short DB_STATEMENT_UNCLOSED = 1005;
    /**
     * db result set close 안하는 에러
     */
    public final static short DB_RESULTSET_UNCLOSED = 1006;
    /**
     * http 서비스실행과정에서 IO 예외가 발생한 에러
     */
    public final static short HTTP_IO_EXCEPTION = 1007;
    
    /**
     * 서비스 구동 중 예외사항이 발생하는 에러
     */
    public final static short SERVICE_ERROR = 1008;
    /**
     * PLC rules 에러
     */
    public final static short PLC_REJECTED = 1009;
    /**
     * DEADLOCK 에러
     */
    public final static short DEADLOCK = 1011;
    /**
     * 특정 method 가 trace 에러
     */
    public final static short METHOD_EXCEPTION = 1012;
    /**
     * SQL_TOOMANY_FETCH 에러
     */
    public final static short SQL_TOOMANY_FETCH = 1013;
    /**
     * externalcall 에러
     */
    public final static short EXTERNALCALL_EXCEPTION = 1014;
    /**
     * db connection fail 에러
     */
    public final static short DB_CONNECTION_FAIL = 1015;
    /**
     * db un-commited rollback 에러
     */
    public final static short DB_UN_COMMIT_ROLLBACK = 1016;
    /**
     * db connection illegal access 에러
     */
    public final static short DB_CONNECTION_ILLEGAL_ACCESS = 1017;
    /**
     * 재귀 호출 에러
     */
    public final static short RECURSIVE_CALL = 1018;
    /**
     * Batch Error 발생 시 보고하는 이벤트 타입
     */
    public final static short BATCH_EXCEPTION = 1026;

    /**
     * SQL execution 에러
     */
    public final static short SQL_EXCEPTION = 1020;
    
    /**
     * Socket IO Exception에러
     */
    public final static short SOCKET_EXCEPTION = 1031;
    /**
     * HTTP 404에러
     */
    public final static short HTTP_404_ERROR = 1022;
    /**
     * 특정 서비스를 특정 초과 횟수를 반복하여 호출시 발생하는 에러
     */
    public final static short REPETITIVE_CALL = 1023;
    /**
     * SQL 서비스실행과정에서 시간초과 성능이슈발생시 보고되는 이벤트 타입
     */
    public final static short BAD_RESPONSE_TIME_SQL = 1024;
    /**
     * External Call 서비스실행과정에서 시간초과 성능이슈발생시 보고되는 이벤트 타입
     */
    public final static short BAD_RESPONSE_TIME_EXTERNAL_CALL = 1025;

    /**
     * Agent 중지
     */
    public final static short AGENT_STOP = 1019;
    /**
     * Agent 시작
     */
    public final static short AGENT_START = 1021;

    /**
     * Agent가 정상 종료 되었을 때
     */
    public final static short AGENT_SHUTDOWN = 1028;

    /**
     * Thread를 강제로 Kill했을때 발생
     */
    public final static short THREAD_KILL_MANUAL = 1100;

    /**
     * Thread를 자동으로 Kill했을 때 발생
     */
    public final static short THREAD_KILL_AUTO = 1101;

    /**
     * Agent 운영환경 디스크 공간이 최소 요구사양 미만일 때 발생
     */
    public final static short NOT_ENOUGH_DISK_SPACE = 1200;

    // native error
    public final static short CORE_ERROR = 3000;
    /**
     * Native errors form their own 3000 to 3004 group with PHP_WARNING. It is kept apart from the
     * 1000s service codes and the 2000s user-defined codes.
     */
    public final static short COMPILE_ERROR = 3001;
    public final static short PARSE_ERROR = 3002;
    public final static short NATIVE_CRITICAL_ERROR = 3003;
    /**
     * php warning
     */
    public final static short PHP_WARNING = 3004;

    /**
     * 사용자 정의 - 일반
     */
    public final static short USER_DEFINED_NORMAL = 2000;
    /**
     * 사용자 정의 - 경고
     */
    public final static short USER_DEFINED_WARNING = 2001;
    /**
     * 사용자 정의 - 장애
     */
    public final static short USER_DEFINED_FATAL = 2002;
    /**
     * 사용자 정의 - 누수
     */
    public final static short USER_DEFINED_LEAK = 2003;

	/**
	 * Codes are declared out of numeric order: 1026 comes before 1020, and 1019 and 1021 sit near
	 * the end. Within 1001 to 1031 the codes 1010, 1027, 1029 and 1030 are unused. Check the whole
	 * class before choosing a new code, since nothing here rejects a duplicate value.
	 */
	public static FieldNameMap names = FieldNameMap.toMap(ErrorTypeDef.class);

    /**
     * Private so the class only holds constants. The short values are inlined into callers at
     * compile time, so changing one needs every dependent rebuilt.
     */
    private ErrorTypeDef() {
    }
}
