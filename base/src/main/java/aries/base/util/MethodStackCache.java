package aries.base.util;

import aries.base.ThreadStack;
import aries.base.vm.TraceInfoMethodStack;
import aries.lang.LONG;
import aries.lang.TABLE;
import aries.lang.util.TypeConverter;
import aries.util.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The method-stack targets of DynamicProfile (130) and the stacks that the patched methods record for them.
 */
public class MethodStackCache {
    public static final MethodStackCache INSTANCE = new MethodStackCache();

    private static final String[] HEAD = { "key", "time", "name", "stack" };

    private final List<TraceInfoMethodStack> targets = new CopyOnWriteArrayList<TraceInfoMethodStack>();
    /** target key of a patched method -> its targets */
    private final Map<String, List<TraceInfoMethodStack>> cache = new ConcurrentHashMap<String, List<TraceInfoMethodStack>>();
    private final AtomicLong keys = new AtomicLong();

    private MethodStackCache() {
    }

    public boolean contain(String name) {
        for (TraceInfoMethodStack target : targets) {
            if (target.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void put(String name) {
        targets.add(new TraceInfoMethodStack(name, keys.incrementAndGet()));
        cache.clear();
    }

    public TraceInfoMethodStack get(long key) {
        for (TraceInfoMethodStack target : targets) {
            if (target.key == key) {
                return target;
            }
        }
        return null;
    }

    /**
     * @param targetKey what a patched method passes to ProfileMethod.stackTrace
     * @return the targets of that method
     */
    public List<TraceInfoMethodStack> findListForCache(String targetKey) {
        List<TraceInfoMethodStack> list = cache.get(targetKey);
        if (list == null) {
            list = new ArrayList<TraceInfoMethodStack>();
            for (TraceInfoMethodStack target : targets) {
                if (target.isTargetOf(targetKey)) {
                    list.add(target);
                }
            }
            cache.put(targetKey, list);
        }
        return list;
    }

    /**
     * Take the stack of these targets again at their next call.
     */
    public void newStack(LongSet keys) {
        for (TraceInfoMethodStack target : targets) {
            if (keys.contains(target.key)) {
                target.stack = null;
                target.newStack = true;
            }
        }
    }

    public void remove(LongSet keys) {
        for (TraceInfoMethodStack target : targets) {
            if (keys.contains(target.key)) {
                targets.remove(target);
            }
        }
        cache.clear();
    }

    public void removeStack(LongSet keys) {
        for (TraceInfoMethodStack target : targets) {
            if (keys.contains(target.key)) {
                target.stack = null;
            }
        }
    }

    public void removeAllStack() {
        for (TraceInfoMethodStack target : targets) {
            target.stack = null;
        }
    }

    /**
     * @return the targets as a TABLE (key, time, name, stack)
     */
    public byte[] toBytes() {
        TABLE table = new TABLE(HEAD);
        for (TraceInfoMethodStack target : targets) {
            int row = table.addRow();
            table.set(row, 0, new LONG(target.key));
            table.set(row, 1, new LONG(target.time));
            table.set(row, 2, TypeConverter.toSTRING(target.getName()));
            StackTraceElement[] stack = target.stack;
            if (stack != null) {
                table.set(row, 3, TypeConverter.toSTRING(ThreadStack.toString(stack)));
            }
        }
        return table.toBytes();
    }
}
