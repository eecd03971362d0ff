package aries.control.handler;

import aries.base.IRequestHandler;
import aries.control.config.PendingConfig;
import aries.lang.BYTE;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

/**
 * Pending Config(AdvanceOption)를 적용하기 위한 Handler 객체입니다.
 */
public class AgentPendingConfig implements IRequestHandler {

    /** @return Pending Config를 처리하는 명령 키 */
    @Override
    public short getKey() {
        return 105;
    }

    /**
     * pending config(AdvancedOption) 처리 메소드 입니다.
     * @param request Agent 요청 패킷입니다.
     * @return 처리 결과 데이터
     * @throws NotAvailableCommandException 정의되어 있지 않으면 발생
     */
    @Override
    public byte[] process(CommandRequest request) throws NotAvailableCommandException {
        switch (request.level2Key) {
            case 10:
                return applyPendingAdvancedOptions(request.body);
        }
        throw new NotAvailableCommandException();
    }

    /**
     * The body must begin with a TMAP whose "pendingAdvancedAgentOptionsOrEmpty" entry is a TLIST.
     */
    private byte[] applyPendingAdvancedOptions(byte[] parameter) {
        TMAP tmap = (TMAP)TypeUtil.next(parameter, 0);
        TLIST pendingOptionsOrEmpty = (TLIST) tmap.get("pendingAdvancedAgentOptionsOrEmpty");
        // The stored pending config is applied only when the list is empty; a non-empty list
        // changes nothing here.
        if (pendingOptionsOrEmpty.isEmpty()) {
            PendingConfig.applyCurrentPendingConfig();
        }
        // Always answers true, whether or not anything was applied.
        return new BYTE(true).toBytes();
    }
}
