/*
 * Delegates transaction begin, end and reject events to single shared TransactionBegin,
 * TransactionEnd and TransactionReject instances. The By enum tags each TransactionContext with
 * the kind of event, and the delegates branch on it; TransactionReject acts only on REJECT and
 * HTTP_REJECT.
 */
package aries.runtime.tracer.transaction;

import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.service.TransactionContext;

public class TransactionResolver {

    /**
     * Stored in TransactionContext.by. Paired START/END values let each kind of trace, whether
     * async, reactive, webclient, batch or HTTP, be told apart.
     */
    public enum By {
        START,
        END,
        REJECT,
        ASYNC_START,
        ASYNC_END,
        REACTIVE_START,
        REACTIVE_END,
        WEBCLIENT_START,
        WEBCLIENT_END,
        REACTIVE_AUTO_CLOSE,
        BATCH_START,
        BATCH_END,
        HTTP_START,
        HTTP_END,
        HTTP_REJECT
    }

    private TransactionResolver() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe without locking.
     */
    private static class SingletonHelper {
        private static final TransactionResolver INSTANCE = new TransactionResolver();
    }

    public static TransactionResolver getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * The three delegates are fetched once when the resolver is constructed, so they must be
     * initialized before it.
     */
    private final TransactionBegin transactionBegin = TransactionBegin.getInstance();
    private final TransactionEnd transactionEnd = TransactionEnd.getInstance();
    private final TransactionReject transactionReject = TransactionReject.getInstance();

    public ActiveObject begin(TransactionContext context) {
        return transactionBegin.begin(context);
    }

    public void end(TransactionContext context) {
        transactionEnd.end(context);
    }

    /**
     * Returns true only when the transaction was actually rejected.
     */
    public boolean reject(TransactionContext context) {
        return transactionReject.reject(context);
    }

}
