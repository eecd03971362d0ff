package aries.base;

/**
 * Ids of the generic open/close leak checker (object_leak_checker_open/close). Each id gets one of the
 * 10 counters a transaction keeps (the open and close methods of an id share it); at the end of the
 * transaction the counters left above zero name the objects opened and never closed.
 */
public final class LeakChecker {

    public static final int MAX_SIZE = 10;

    private static final String[] ids = new String[MAX_SIZE];
    private static int size = 0;

    private LeakChecker() {
    }

    /**
     * @return the counter index of the id, -1 for a null id or when 10 ids are taken
     */
    public static synchronized int intern(String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < size; i++) {
            if (ids[i].equals(id)) {
                return i;
            }
        }
        if (size >= MAX_SIZE) {
            return -1;
        }
        ids[size] = id;
        return size++;
    }

    /**
     * @param leaks open count minus close count per index
     * @return the ids still open with their counts, null when every id was closed
     */
    public static String check(int[] leaks) {
        StringBuilder sb = null;
        for (int i = 0; i < leaks.length && i < MAX_SIZE; i++) {
            if (leaks[i] > 0) {
                sb = (sb == null) ? new StringBuilder("NOT CLOSED") : sb.append(',');
                sb.append(' ').append(getId(i)).append(" = ").append(leaks[i]);
            }
        }
        return sb == null ? null : sb.toString();
    }

    private static synchronized String getId(int index) {
        return ids[index];
    }
}
