package aries.def;

import aries.annotaion.ClientDef;

/**
 * 수정된 파일의 변경 사항 검색 결과 코드 정의
 */
@ClientDef
public class SearchModifiedFileResultCodeDef {
    /**
     * 모든 파일 조회 완료
     */
    public static final byte SEARCHED_ALL = 1;
    /**
     * 설정된 시간 제한으로 조회가 중단됨
     */
    public static final byte SEARCHED_TIME_LIMITED = 2;
    /**
     * 조회한 파일 개수가 설정된 개수 이상임
     */
    public static final byte SEARCHED_COUNT_LIMITED = 3;
    /**
     * 제한된 디렉토리로의 접근이어서 검색하지 않음
     */
    public static final byte NOT_SEARCHED_RESTRICTED_DIRECTORY = 4;

	/**
	 * Codes 1 to 3 report a finished or cut-short search, and 4 means no search ran.
	 */
	private SearchModifiedFileResultCodeDef() {
	}
}
