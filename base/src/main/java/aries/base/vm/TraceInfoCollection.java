package aries.base.vm;

/**
 * A collection or map that grew past collection_minimum_trace_count.
 */
public class TraceInfoCollection extends TraceInfo<TraceInfoCollection> {
    /** the service that used it last */
    public String application;
    public StackTraceElement[] stack;
    /** take the stack at the next use */
    public boolean newStack;

    public TraceInfoCollection(Object collection, long key) {
        super(collection, key);
    }
}
