/*
 * Dispatches a transaction start to the tracer that matches context.by, holding one reference to
 * each singleton tracer. The first matching start constant wins. BATCH_START and any unmatched
 * value return null, so callers must handle a null ActiveObject.
 */
package aries.runtime.tracer.transaction;

import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.service.TransactionContext;

public class TransactionBegin {
    private final TransactionFromHttp http = TransactionFromHttp.getInstance();
    private final StandaloneTransaction standalone = StandaloneTransaction.getInstance();
    private final Transaction async = AsyncTransaction.getInstance();
    private final Transaction reactive = ReactiveTransaction.getInstance();
    private final Transaction webClient = ReactiveWebClientTransaction.getInstance();

    private TransactionBegin() {}

    private static class SingletonHelper {
        private static final TransactionBegin INSTANCE = new TransactionBegin();
    }

    public static TransactionBegin getInstance() {
        return TransactionBegin.SingletonHelper.INSTANCE;
    }

    /**
     * equals is called on the constant, so a null context.by matches nothing and yields null.
     */
    public ActiveObject begin(TransactionContext context) {
        if (TransactionResolver.By.HTTP_START.equals(context.by)) {
            return http.start(context);
        } else if (TransactionResolver.By.START.equals(context.by)) {
            return standalone.start(context);
        } else if (TransactionResolver.By.BATCH_START.equals(context.by)) {
            // Batch starts produce no active object here, though TransactionEnd still routes
            // BATCH_END to BatchTransaction.
            return null;
        } else if (TransactionResolver.By.ASYNC_START.equals(context.by)) {
            return async.start(context);
        } else if (TransactionResolver.By.REACTIVE_START.equals(context.by)) {
            return reactive.start(context);
        } else if (TransactionResolver.By.WEBCLIENT_START.equals(context.by)) {
            return webClient.start(context);
        }
        return null;
    }

}
