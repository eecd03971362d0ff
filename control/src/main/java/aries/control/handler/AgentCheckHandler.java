/*
 * Routes requests for this handler key by their level-2 key to helpers created once per handler
 * and returns their byte results.
 */
package aries.control.handler;

import aries.base.IRequestHandler;
import aries.control.handler.command.AgentCheckEnv;
import aries.control.handler.command.AgentCheckJar;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

/**
 * 유틸리티 성격의 명령어들 수행하는 핸들러이다.
 */
public class AgentCheckHandler implements IRequestHandler {

    private final AgentCheckJar agentCheckJar = new AgentCheckJar();
    private final AgentCheckEnv agentCheckEnv = new AgentCheckEnv();

    @Override
    public short getKey() {
        // Requests carrying key 150 are dispatched to this handler.
        return 150;
    }

    @Override
    public byte[] process(CommandRequest request) throws NotAvailableCommandException {
        // 10 looks up a class path from the request body, 20 returns environment variables, and
        // any other value is rejected as unavailable.
        switch (request.level2Key) {
            case 10: return agentCheckJar.findPathForClass(request.body);
            case 20: return agentCheckEnv.getAllEnv();
            default: throw new NotAvailableCommandException();
        }
    }
}
