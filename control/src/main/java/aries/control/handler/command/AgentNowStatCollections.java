/*
 * Reports on tracked Map and Collection instances held in the collection bucket, a linked list
 * walked from getFirst through next, and lets a client adjust how they are traced. getList and
 * findCollectionByKey turn live entries into TABLE rows through addRowCollection. That method
 * drops instances already in the table or smaller than
 * PlatformObjectCounter.collection_minimum_trace_count. Other calls set or clear each entry's
 * newStack flag and cached stack. They also change the two counter thresholds, either in the
 * configuration file or in the static fields in memory.
 */
package aries.control.handler.command;

import aries.base.PlatformObjectCounter;
import aries.base.ProductConstants;
import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.util.AgentProperty;
import aries.base.vm.BucketManager;
import aries.base.vm.TraceInfoCollection;
import aries.control.handler.util.RequestHelper;
import aries.core.field.CollectionsFields;
import aries.lang.BOOL;
import aries.lang.INT;
import aries.lang.LONG;
import aries.lang.LONG_STRING;
import aries.lang.TABLE;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.packet.ResponsePacket;
import aries.util.ConfigUtil;
import aries.util.ConfigureUtils;
import aries.util.LongSet;

import java.util.Collection;
import java.util.Map;

public class AgentNowStatCollections {

    private final RequestHelper requestHelper;

    public AgentNowStatCollections() {
        requestHelper = new RequestHelper();
    }

    @SuppressWarnings({"rawtypes"})
    private void addRowCollection(TABLE table, TraceInfoCollection traceInfoCollection, Object inner) {
        // skip objects already present in the table (identity hash in column 5)
        if (requestHelper.exist(table, inner, 5)) {
            // If the size check ran first, a duplicate would still be skipped; the order only
            // saves a size computation for objects already listed.
            return;
        }
        int size = getSize(inner);
        // Entries smaller than the minimum are left out: with a minimum of 100, a map of 50
        // entries is skipped.
        if (PlatformObjectCounter.collection_minimum_trace_count > size) {
            return;
        }

        int rowIndex = table.addRow();
        table.set(rowIndex, 0, new LONG(traceInfoCollection.key));
        table.set(rowIndex, 1, new LONG(traceInfoCollection.time));
        table.set(rowIndex, 2, TypeConverter.toSTRING(inner.getClass().getName()));
        table.set(rowIndex, 3, new INT(size));
        table.set(rowIndex, 4, TypeConverter.toSTRING(traceInfoCollection.application));
        table.set(rowIndex, 5, new INT(System.identityHashCode(inner)));
        // Column 6 is filled only when a stack was captured, and column 7 only when newStack is
        // set; otherwise both stay at the table's defaults.
        if (traceInfoCollection.stack != null) {
            table.set(rowIndex, 6, TypeConverter.toSTRING(ThreadStack.toString(traceInfoCollection.stack)));
        }
        if (traceInfoCollection.newStack) {
            table.set(rowIndex, 7, new BOOL(true));
        }
        table.set(rowIndex, 8, new LONG_STRING(getElementTypeOfMapOrCollectionOrEmpty(inner)));
    }

    @SuppressWarnings("rawtypes")
    public int getSize(Object inner) {
        if (inner instanceof Map) {
            Map map = (Map) inner;
            return map.size();
        } else if (inner instanceof Collection) {
            Collection collection = (Collection) inner;
            return collection.size();
        } else {
            // Any other type reports 0, so it is dropped whenever the minimum trace count is
            // positive.
            return 0;
        }
    }

    public byte[] getList(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        int start = tmap.intValue("start");
        int total = BucketManager.COLLECTION_OLD_BUCKET.size();
        TraceInfoCollection traceInfoCollection = BucketManager.COLLECTION_OLD_BUCKET.getFirst();
        // Skips start nodes from the head. The loop decrements start, so afterwards it holds 0
        // unless the list was shorter than requested.
        for (; start > 0 && traceInfoCollection != null; start--) {
            traceInfoCollection = traceInfoCollection.next;
        }

        TABLE table = TypeConverter.toTABLE(CollectionsFields.names);
        table.putProperty("total", new INT(total));
        table.putProperty("start", new INT(start));

        // The loop is bounded by both the bucket size and the end of the list. Entries whose inner
        // object is gone, meaning get() returns null, are skipped.
        for (int i = 0; traceInfoCollection != null && total > i; traceInfoCollection = traceInfoCollection.next, i++) {
            Object inner = traceInfoCollection.inner.get();
            if (inner == null) {
                continue;
            }
            addRowCollection(table, traceInfoCollection, inner);
        }

        table.putProperty("collection_minimum_trace_count", new INT(PlatformObjectCounter.collection_minimum_trace_count));
        table.putProperty("collection_auto_stack_trace_count", new INT(PlatformObjectCounter.collection_auto_stack_trace_count));

        return table.toBytes();
    }

    public byte[] findCollectionByKey(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        long key = tmap.longValue("key");

        TABLE table = TypeConverter.toTABLE(CollectionsFields.names);

        TraceInfoCollection traceInfoCollection = BucketManager.COLLECTION_OLD_BUCKET.getFirst();
        int total = BucketManager.COLLECTION_OLD_BUCKET.size();

        for (int i = 0; traceInfoCollection != null && total > i; traceInfoCollection = traceInfoCollection.next, i++) {
            Object inner = traceInfoCollection.inner.get();
            if (inner == null) {
                continue;
            }
            // Only the first live entry with a matching key is added; the result table has zero or
            // one row.
            if (key == traceInfoCollection.key) {
                addRowCollection(table, traceInfoCollection, inner);
                break;
            }
        }
        return table.toBytes();
    }

    public byte[] collectionsNewStack(byte[] request) {
        // An empty key set fails immediately. Otherwise every entry in the set gets its stack
        // cleared and is marked for a new stack, and the reply is OK even if no key matched.
        LongSet keys = requestHelper.getKeys(request);
        if (keys.isEmpty()) {
            return ResponsePacket.FAIL;
        }

        TraceInfoCollection traceInfoCollection = BucketManager.COLLECTION_OLD_BUCKET.getFirst();
        int total = BucketManager.COLLECTION_OLD_BUCKET.size();
        for (int i = 0; traceInfoCollection != null && total > i; traceInfoCollection = traceInfoCollection.next, i++) {
            if (keys.contains(traceInfoCollection.key)) {
                traceInfoCollection.newStack = true;
                traceInfoCollection.stack = null;
            }
        }
        return ResponsePacket.OK;
    }

    public byte[] collectionsNewStackAll() {
        return collectionsStack(true);
    }

    public byte[] collectionsStackClear() {
        return collectionsStack(false);
    }

    /**
     * Applies to every entry in the bucket: true asks for new stacks, false just clears them. In
     * both cases any cached stack is dropped.
     */
    private byte[] collectionsStack(boolean newStack) {
        TraceInfoCollection traceInfoCollection = BucketManager.COLLECTION_OLD_BUCKET.getFirst();
        int total = BucketManager.COLLECTION_OLD_BUCKET.size();
        for (int i = 0; traceInfoCollection != null && total > i; traceInfoCollection = traceInfoCollection.next, i++) {
            traceInfoCollection.newStack = newStack;
            traceInfoCollection.stack = null;
        }
        return ResponsePacket.OK;
    }

    public byte[] collectionsSetCtrValue(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        boolean hasMinimumTraceCount = tmap.containsKey("collection_minimum_trace_count");
        boolean hasAutoStackTraceCount = tmap.containsKey("collection_auto_stack_trace_count");
        if (!hasMinimumTraceCount && !hasAutoStackTraceCount) {
            return ResponsePacket.FAIL;
        }

        // Both values are read even if only one key is present, but only the keys present are
        // written below.
        int minimumTraceCount = tmap.intValue("collection_minimum_trace_count");
        int autoStackTraceCount = tmap.intValue("collection_auto_stack_trace_count");

        // The agent configuration text is loaded, edited and stored back. This changes only the
        // file, not the running thresholds; collectionsSetCtrValueInMemory does that.
        ConfigUtil configUtil = new ConfigUtil(
                ConfigureUtils.loadConfigText(
                        AgentProperty.getInstance().getAgentConfig(),
                        ProductConstants.ENV_CONFIG_NAME,
                        ProductConstants.DEFAULT_CONFIG_FILE,
                        ConfigCache.getValue("encoding")
                )
        );

        if (hasMinimumTraceCount) {
            configUtil.update("collection_minimum_trace_count", String.valueOf(minimumTraceCount));
        }
        if (hasAutoStackTraceCount) {
            configUtil.update("collection_auto_stack_trace_count", String.valueOf(autoStackTraceCount));
        }

        ConfigureUtils.storeConfigText(
                AgentProperty.getInstance().getAgentConfig(),
                ProductConstants.ENV_CONFIG_NAME,
                ProductConstants.DEFAULT_CONFIG_FILE,
                configUtil.getFullString(),
                ConfigCache.getValue("encoding")
        );

        return ResponsePacket.OK;
    }

    public byte[] collectionsSetCtrValueInMemory(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        boolean hasMinimumTraceCount = tmap.containsKey("collection_minimum_trace_count");
        boolean hasAutoStackTraceCount = tmap.containsKey("collection_auto_stack_trace_count");
        if (!hasMinimumTraceCount && !hasAutoStackTraceCount) {
            return ResponsePacket.FAIL;
        }

        int minimumTraceCount = tmap.intValue("collection_minimum_trace_count");
        int autoStackTraceCount = tmap.intValue("collection_auto_stack_trace_count");

        // Only positive values are applied. A zero or negative value is ignored silently, and the
        // reply is still OK.
        if (hasMinimumTraceCount && minimumTraceCount > 0) {
            PlatformObjectCounter.collection_minimum_trace_count = minimumTraceCount;
        }
        if (hasAutoStackTraceCount && autoStackTraceCount > 0) {
            PlatformObjectCounter.collection_auto_stack_trace_count = autoStackTraceCount;
        }

        return ResponsePacket.OK;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    String getElementTypeOfMapOrCollectionOrEmpty(Object mapOrCollection) {
        String elementTypeOrEmpty = "";
        if (mapOrCollection instanceof Map) {
            Map m = (Map) mapOrCollection;
            if (m.entrySet().iterator().hasNext()) {
                Map.Entry entry = (Map.Entry) m.entrySet().iterator().next();
                if (entry.getKey() != null && entry.getValue() != null) {
                    elementTypeOrEmpty = "<" + entry.getKey().getClass().getName() + ", " + entry.getValue().getClass().getName() + ">";
                }
            }
        } else if (mapOrCollection instanceof Collection) {
            Collection m = (Collection) mapOrCollection;
            if (!m.isEmpty() && m.iterator().next() != null) {
                elementTypeOrEmpty = "<" + m.iterator().next().getClass().getName() + ">";
            }
        }
        return elementTypeOrEmpty;
    }
}
