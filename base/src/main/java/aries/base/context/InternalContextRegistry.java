/*
 * Finds the tracing context for the current thread by two routes. The first looks up a
 * thread-local txid in a shared bounded table of 10,000 entries; the second reads a plain
 * thread-local context. start registers a context on both routes, swap moves its table entry to a
 * new txid, and end or clear unregisters it.
 */
package aries.base.context;

import aries.util.LongKeyHashedBoundQueue;

public class InternalContextRegistry {
    private static final LongKeyHashedBoundQueue ENTRY_BY_TXID = new LongKeyHashedBoundQueue(10_000);
    private InternalContextRegistry() {
    }
    private static final ThreadLocal<InternalContext> local = new ThreadLocal<>();
    private static final ThreadLocal<Long> txidHolder = new ThreadLocal<>();

    public static InternalContext getContext() {
        Long txid = txidHolder.get();
        InternalContext traceContext = txid == null ? null : (InternalContext) ENTRY_BY_TXID.get(txid);
        // The txid route wins over the thread-local one, and by records which route found the
        // context.
        if (traceContext != null) {
            traceContext.by = InternalContext.By.ThreadLocalTxid;
            return traceContext;
        }
        traceContext = local.get();
        if (traceContext != null) {
            traceContext.by = InternalContext.By.ThreadLocal;
            return traceContext;
        }
        return null;
    }


    public static Long getLocalTxid() {
        return txidHolder.get();
    }

    public static void start(InternalContext internalContext) {
        local.set(internalContext);
        txidHolder.set(internalContext.txid);
        ENTRY_BY_TXID.put(internalContext.txid, internalContext);
    }

    public static void swap(InternalContext internalContext, long beforeTxid) {
        // Only the txid route changes; the thread-local context stays whatever start set. Removal
        // comes before put, so when beforeTxid equals the new txid the entry is still present
        // afterwards.
        txidHolder.set(internalContext.txid);
        ENTRY_BY_TXID.remove(beforeTxid);
        ENTRY_BY_TXID.put(internalContext.txid, internalContext);
    }

    public static void setTxidHolder(Long txid) {
        txidHolder.set(txid);
    }


    public static void end(InternalContext internalContext) {
        if (internalContext != null) {
            clearContext(internalContext);
        }
    }

    public static void clear() {
        // Ends whatever getContext finds and does nothing when it finds none.
        end(getContext());
    }

    private static void clearContext(InternalContext internalContext) {
        internalContext.req = null;
        internalContext.res = null;
        local.remove();
        ENTRY_BY_TXID.remove(internalContext.txid);
        // A reactive context keeps its txid on the thread even though its table entry has just
        // been removed.
        if (!internalContext.isReactiveStarted) {
            txidHolder.remove();
        }
    }
}
