package aries.control.handler;

import aries.base.IRequestHandler;
import aries.base.ModuleManager;
import aries.lang.BOOL;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

/**
 * TEXT 객체 관련된 명령들을 처리합니다.
 */
public class AgentTextControl implements IRequestHandler {
    private static final String CONTROL_KEY_RESET_TEXT_HASH = "RESET_TEXT_HASH";

    /** @return Agent TEXT 처리하는 명령 키 */
    @Override
    public short getKey() {
        return 721;
    }

    /**
     * TEXT 요청 처리 메서드입니다.
     * @param packet Agent 요청 패킷입니다.
     * @return 처리 결과 데이터
     * @throws NotAvailableCommandException 정의되어 있지 않으면 발생
     */
    @Override
    public byte[] process(CommandRequest packet) throws NotAvailableCommandException {
        // Sub-command 1 always answers true once reset() returns.
        switch (packet.level2Key) {
            case 1:
                reset();
                return new BOOL(true).toBytes();
        }
        throw new NotAvailableCommandException();
    }

    /**
     * Static so the TEXT hash can be reset from outside a request; the runtime module decides what
     * the key resets.
     */
    public static void reset() {
        ModuleManager.getRuntimeModule().reset(CONTROL_KEY_RESET_TEXT_HASH);
    }
}
