package aries.base.vm;

/**
 * A method-stack target (a profile_method_stack_class entry: "class" or "class method") and the last stack that
 * called it.
 */
public class TraceInfoMethodStack {
    public final long key;
    public final long time;
    private final String name;
    public StackTraceElement[] stack;
    /** take the stack at the next call */
    public volatile boolean newStack = true;

    public TraceInfoMethodStack(String name, long key) {
        this.name = name;
        this.key = key;
        this.time = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    /**
     * @param targetKey what the patched method passes: its class name, or "class method-descriptor"
     * @return true if the target selects that method
     */
    public boolean isTargetOf(String targetKey) {
        return targetKey.equals(name) || targetKey.startsWith(name + " ") || targetKey.startsWith(name + "(");
    }
}
