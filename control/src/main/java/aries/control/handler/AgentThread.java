package aries.control.handler;

import aries.base.IRequestHandler;
import aries.base.config.ConfigCache;
import aries.config.AgentConfigValueDef;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.self.ThreadMon;
import aries.util.StrictMap;
import aries.util.StringSet;

/**
 * Agent에서 스레드 모니터링을 수행하는 Handler 객체입니다.
 */
public class AgentThread implements IRequestHandler {

    /** @return Agent Thread 처리하는 명령 키 */
    @Override
    public short getKey() {
        return 632;
    }

    /**
     * Agent의 Thread를 처리하는 메서드입니다.
     * @param packet Agent Thread 요청 패킷입니다.
     * @return 처리 결과 데이터
     * @throws NotAvailableCommandException 정의되어 있지 않으면 발생
     */
    @Override
    public byte[] process(CommandRequest packet) throws NotAvailableCommandException {
        // Only 10 (list) and 20 (detail) are served; any other sub-command throws.
        switch (packet.level2Key){
            case 10 :
                return getThreadList();
            case 20 :
                return threadDetail(packet.body);
            default :
                throw new NotAvailableCommandException();
        }
    }

    /**
     * 스레드 상세 모니터링 정보를 제공하는 메소드 입니다.
     * @param request 요청 스레드 아이디
     * @return 스레드 정보
     */
    private byte[] threadDetail(byte request[]) {
        TMAP tmap = (TMAP)TypeUtil.next(request, 0);
        // The thread id is read strictly from the "id" key of the TMAP that opens the body.
        long threadId  = StrictMap.getLong(tmap, "id");
        return ThreadMon.getThreadDetail(threadId).toBytes();
    }

    /**
     * 스레드 모니터링 목록을 제공하는 메소드 입니다.
     * @return 스레드 모니터링 목록
     */
    private byte[] getThreadList() {
        // Thread names listed in the "_exclude_agent_thread" option are dropped from the list;
        // when the option is unset, the built-in default set applies.
        StringSet excludeAgentThread = ConfigCache.getStringSet("_exclude_agent_thread", AgentConfigValueDef._exclude_agent_thread);
        return ThreadMon.getThreadList(excludeAgentThread).toBytes();
    }
}
