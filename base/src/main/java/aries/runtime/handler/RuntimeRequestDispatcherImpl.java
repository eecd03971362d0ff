package aries.runtime.handler;

import aries.base.IRequestDispatcher;
import aries.base.IRequestHandler;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.util.IntKeyHashtable;

/**
 * Runtime 모듈의 요청을 각 핸들러로 분배하는 클래스
 */
public class RuntimeRequestDispatcherImpl implements IRequestDispatcher {

    private final IntKeyHashtable handlers;

    private RuntimeRequestDispatcherImpl() {
        handlers = new IntKeyHashtable();
        put(new ActiveService());
        put(new AgentRuntimeConfigHandler());
    }

    private static class SingletonHelper {
        private static final RuntimeRequestDispatcherImpl INSTANCE = new RuntimeRequestDispatcherImpl();
    }

    public static RuntimeRequestDispatcherImpl getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private void put(IRequestHandler requestHandler) {
        handlers.put(requestHandler.getKey(), requestHandler);
    }

    @Override
    public byte[] process(CommandRequest request) throws NotAvailableCommandException {
        IRequestHandler handler = (IRequestHandler) handlers.get(request.level1Key);
        if (handler == null) {
            throw new NotAvailableCommandException();
        }
        return handler.process(request);
    }
}
