package aries.control.handler;

import aries.base.JavaAgent;
import aries.control.util.ClassFromDirectoryOrFileSearcher;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.util.StrictMap;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 에이전트의 로딩된 클래스에서 디렉터리 또는 파일 이름 조건에 맞는 클래스를 검색하는 엔진입니다.
 */
public class ClassFromDirectoryOrFileSearch {

    /**
     * 클래스 검색 요청을 처리하는 메소드 입니다.
     * @param request 요청 패킷
     * @return 처리 결과 데이터
     */
    public static TMAP searchClassList(CommandRequest request) {
        // All search parameters are read strictly from the TMAP at offset 0 of the body.
        TMAP param = (TMAP) TypeUtil.next(request.body, 0);
        byte searchType = StrictMap.getByte(param, "searchType");
        String directoryOrFileName = StrictMap.getString(param, "directoryOrFileName");
        int countLimit = StrictMap.getInt(param, "countLimit");
        // The full class set is rebuilt from the loaded classes on every request, so results
        // reflect the current load state.
        return ClassFromDirectoryOrFileSearcher.search(createAllSet(), searchType, directoryOrFileName, countLimit);
    }

    /**
     * 배열 타입을 제외한 모든 클래스 이름들을 SortedSet에 저장합니다.
     *
     * @return 모든 클래스 이름들
     */
    private static SortedSet<String> createAllSet() {
        // A TreeSet keeps names sorted and collapses classes with the same name from different
        // class loaders into a single entry.
        SortedSet<String> map = new TreeSet<>();
        for (Class<?> c : JavaAgent.getAllLoadedClasses()) {
            // Array class names start with "[" (for example "[Ljava.lang.String;"), so array types
            // are left out.
            if (c.getName().startsWith("[")) {
                continue;
            }
            map.add(c.getName());
        }
        return map;
    }
}
