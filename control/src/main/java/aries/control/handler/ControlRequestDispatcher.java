/*
 * Singleton that routes a command by its level-1 key to the handler registered under that key, and
 * hands unmatched keys to the runtime dispatcher. Registration runs once, in the private
 * constructor, which the lazy holder class triggers. Whatever the outcome, process also forwards
 * call-stack keys to runtime, checks for pending config on one key pair, and logs the elapsed
 * time.
 */
package aries.control.handler;

import aries.base.IRequestDispatcher;
import aries.base.IRequestHandler;
import aries.base.RuntimeRequestDispatcher;
import aries.base.log.Logger;
import aries.control.config.PendingConfig;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.net.packet.ResponsePacket;
import aries.nio.j5.AgentCmdDef;
import aries.util.IntKeyHashtable;

/**
 * Control 요청을 각 핸들러로 분배하는 클래스
 */
public class ControlRequestDispatcher implements IRequestDispatcher {

    private final IntKeyHashtable handlers;

    private ControlRequestDispatcher() {
        handlers = new IntKeyHashtable();
        register();
    }

    /**
     * The instance is created on the first getInstance call, and the JVM's class-initialization
     * locking makes that creation thread-safe.
     */
    private static class SingletonHelper {
        private static final ControlRequestDispatcher INSTANCE = new ControlRequestDispatcher();
    }

    public static ControlRequestDispatcher getInstance() {
        return ControlRequestDispatcher.SingletonHelper.INSTANCE;
    }

    private void register() {
        put(new DynamicProfile());
        put(new AgentThread());
        put(new AgentConfig());
        put(new AgentNowStat());
        put(new AgentModule());
        put(new AgentInfo());
        put(new AgentPendingConfig());
        put(new ServletFilter());
        put(new AgentTextControl());
        put(new AgentCheckHandler());
        put(new JvmStatus());
    }

    /**
     * A handler whose getKey or insertion throws is logged and skipped, so the remaining handlers
     * still register.
     */
    private void put(IRequestHandler requestHandler) {
        try {
            handlers.put(requestHandler.getKey(), requestHandler);
        } catch (Exception e) {
            Logger.info("I001", e);
        }
    }

    // 각 Agent 요청 핸들러 별 처리
    public byte[] process(CommandRequest request) throws NotAvailableCommandException {
        final long start = System.nanoTime();
        IRequestHandler handler = ((IRequestHandler) handlers.get(request.level1Key));
        try {
            if (handler != null) {
                return handler.process(request);
            }
            return RuntimeRequestDispatcher.process(request);
        } catch (NotAvailableCommandException e) {
            throw e;
        } catch (Throwable throwable) {
            Logger.info("I001", throwable);
        } finally {
            // 호출 스택 시작/종료 명령은 runtime에도 전달
            if (request.level2Key == 102 || request.level2Key == 107) {
                RuntimeRequestDispatcher.process(request);
            }
            // PendingConfig 존재 여부 확인
            if (request.level1Key == 120 && request.level2Key == 81) {
                PendingConfig.existsPendingConfig();
            }
            // Elapsed nanoseconds are measured from before the handler lookup, so the logged time
            // includes the forwarding done in finally.
            AgentCmdDef.log(request, (System.nanoTime() - start));
        }
        return ResponsePacket.FAIL;
    }
}
