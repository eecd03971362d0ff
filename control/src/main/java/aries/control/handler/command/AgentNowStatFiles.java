/*
 * Lists tracked file accesses from the file bucket, a linked list walked from getFirst through
 * next, as a TABLE page that starts at a requested offset. Each live entry becomes one row: key,
 * time, name, READ or WRITE, current size on disk, the class of the file object, the using
 * application and the identity hash of the tracked object. Duplicates are detected through the
 * identity hash.
 */
package aries.control.handler.command;

import aries.base.vm.BucketManager;
import aries.base.vm.TraceInfoFile;
import aries.control.handler.util.RequestHelper;
import aries.core.field.FileFields;
import aries.lang.INT;
import aries.lang.LONG;
import aries.lang.TABLE;
import aries.lang.TINY_STRING;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;

import java.io.File;

public class AgentNowStatFiles {

    private final RequestHelper requestHelper;

    public AgentNowStatFiles() {
        requestHelper = new RequestHelper();
    }

    private void addRowFile(TABLE table, TraceInfoFile t, Object inner) {
        // Column 7 holds the identity hash written below, so an object that is already listed is
        // not added twice.
        if (requestHelper.exist(table, inner, 7)) {
            return;
        }

        int rowIndex = table.addRow();
        table.set(rowIndex, 0, new LONG(t.key));
        table.set(rowIndex, 1, new LONG(t.time));
        table.set(rowIndex, 2, TypeConverter.toSTRING(t.getName()));
        table.set(rowIndex, 3, new TINY_STRING(t.isRead ? "READ" : "WRITE"));
        File file = new File(t.getName());
        // The size is read from disk at request time; a file that no longer exists reports 0.
        table.set(rowIndex, 4, new INT(file.exists() ? (int) file.length() : 0));
        Object co = t.getFile();
        // If the file object is null, the row shows the text NULL rather than a class name.
        table.set(rowIndex, 5, TypeConverter.toSTRING(co == null ? "NULL" : co.getClass().getName()));
        table.set(rowIndex, 6, TypeConverter.toSTRING(t.getUsingApplicationName()));
        table.set(rowIndex, 7, new INT(System.identityHashCode(inner)));
    }

    public byte[] getList(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        int start = tmap.intValue("start");

        int total = BucketManager.FILE_OLD_BUCKET.size();
        TABLE table = TypeConverter.toTABLE(FileFields.names);
        table.putProperty("total", new INT(total));
        // Recorded before skipping, so this is the offset the client requested.
        table.putProperty("start", new INT(start));

        TraceInfoFile t = BucketManager.FILE_OLD_BUCKET.getFirst();

        for (; start > 0 && t != null; start--) {
            t = t.next;
        }

        // The loop is bounded by the bucket size and the end of the list; entries whose inner
        // object is no longer available are skipped.
        for (int i = 0; t != null && total > i; t = t.next, i++) {
            Object inner = t.inner.get();
            if (inner == null) {
                continue;
            }

            addRowFile(table, t, inner);
        }

        return table.toBytes();
    }
}
