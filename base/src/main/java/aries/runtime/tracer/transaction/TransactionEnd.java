/*
 * Routes a transaction end to the tracer that matches context.by, using an eagerly created
 * singleton that holds each tracer. Each kind is tested with its own if rather than else-if, so
 * every check runs, and a value that matches none of them does nothing.
 */
package aries.runtime.tracer.transaction;

import aries.runtime.tracer.service.TransactionContext;

public class TransactionEnd {
    private static final TransactionEnd INSTANCE = new TransactionEnd();

    private final HttpTransaction http = HttpTransaction.getInstance();
    private final Transaction batch = BatchTransaction.getInstance();
    private final Transaction standalone = StandaloneTransaction.getInstance();
    private final Transaction async = AsyncTransaction.getInstance();
    private final Transaction reactive = ReactiveTransaction.getInstance();
    private final Transaction webClient = ReactiveWebClientTransaction.getInstance();
    private final Transaction autoClose = AutoCloseTransaction.getInstance();

    public static TransactionEnd getInstance() {
        return TransactionEnd.INSTANCE;
    }

    public void end(TransactionContext context) {
        if (TransactionResolver.By.HTTP_END.equals(context.by)) {
            // HTTP ends bypass the Transaction interface and pass the request, response and
            // throwable separately to HttpTransaction.
            http.end(context.getRequest(), context.getResponse(), context.getThrowable());
        }
        if (TransactionResolver.By.BATCH_END.equals(context.by)) {
            batch.end(context);
        }
        if (TransactionResolver.By.ASYNC_END.equals(context.by)) {
            async.end(context);
        }
        if (TransactionResolver.By.REACTIVE_END.equals(context.by)) {
            reactive.end(context);
        }
        if (TransactionResolver.By.WEBCLIENT_END.equals(context.by)) {
            webClient.end(context);
        }
        // A plain END goes to StandaloneTransaction, which reads the return value from the
        // context's stat.
        if (TransactionResolver.By.END.equals(context.by)) {
            standalone.end(context);
        }
        // The reactive auto-close case has its own tracer, separate from REACTIVE_END.
        if (TransactionResolver.By.REACTIVE_AUTO_CLOSE.equals(context.by)) {
            autoClose.end(context);
        }
    }
}
