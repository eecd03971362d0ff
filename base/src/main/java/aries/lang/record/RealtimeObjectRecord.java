/*
 * Holds one timed sample for an object, identified by a type byte and an id, as values keyed by
 * short codes. The values sit in a chained hash table whose entries are also threaded on a doubly
 * linked list in insertion order. Lookups go through the buckets, while getFirst, write and
 * toString walk the list from oldest to newest. putValue, removeValue and clear keep both
 * structures in step, and rehash rebuilds only the bucket chains. read refills the table through
 * putValue, using the same field order that write emits.
 */
package aries.lang.record;

import aries.core.OTypeDef;
import aries.def.MxDef;
import aries.lang.TYPE;
import aries.lang.TypeUtil;
import aries.util.DateUtils;
import aries.util.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("Duplicates")
public class RealtimeObjectRecord extends AbstractRecord implements IObjectTimedRecord {

    private long      time;
    private byte      oType;
    private int       oid;
    /**
     * Marks an unset record: type and id are both -1.
     */
    public RealtimeObjectRecord() {
        this((byte) -1, -1);
    }
    public RealtimeObjectRecord(byte oType, int oid) {
        // Time stays -1 until setTime or read fills it. init(11, 0.75f) gives 11 buckets and a
        // threshold of 8, so the ninth distinct key triggers the first rehash.
        this.recordType = 103;
        this.oType = oType;
        this.oid = oid;
        this.time = -1;
        init(11, 0.75f);
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public byte getOType() {
        return oType;
    }

    public void setOType(byte oType) {
        this.oType = oType;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    /****************************************************************************************
     *
     * Link Properties
     *
     */

    private Entry tail = null;
    /**
     * tail is the oldest entry and head the newest. Both are null exactly when the list is empty,
     * and new entries are appended at head.
     */
    private Entry head = null;

    /**
     * Returns the oldest entry; getNext then leads to newer ones.
     */
    public Entry getFirst() {
        return tail;
    }

    /**
     * Removes the oldest entry and returns its value, or null when the record is empty.
     */
    public TYPE removeFirst() {
        if(tail == null) return null;
        return removeValue(tail.key);
    }

    /**
     * Removes the newest entry and returns its value, or null when the record is empty.
     */
    public TYPE removeLast() {
        if(head == null) return null;
        return removeValue(head.key);
    }

    /**
     * One key/value pair, linked into a bucket chain through hash_next and into the
     * insertion-order list through link_prev and link_next.
     */
    public static final class Entry {
        public short   key;
        public TYPE    value;

        public Entry   link_prev;
        public Entry   link_next;
        public Entry   hash_next;

        public Entry  getNext() { return link_next; }

        public short  getKey() { return key; }
        public TYPE   getValue() { return value; }
    }

    /****************************************************************************************
     *
     * Hash Map Properties
     *
     */

    private float loadFactor;
    private Entry[] table;
    private int count;
    private int threshold;

    /**
     * A zero capacity is raised to 1 so the modulo in every lookup never divides by zero. The
     * threshold is capacity times load factor, truncated.
     */
    protected void init(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal Capacity: "+
                                               initialCapacity);
        if (loadFactor <= 0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal Load: "+loadFactor);

        if (initialCapacity==0)
            initialCapacity = 1;
        this.loadFactor = loadFactor;
        table = new Entry[initialCapacity];
        threshold = (int)(initialCapacity * loadFactor);
    }

    public final int size() {
        return count;
    }

    public boolean contains(short key) {
        // Start at the front of the list and go through until we reach
        // the end or find the key
        Entry tab[] = table;
        // The short key is sign-extended to int, and the mask clears the sign bit so the index is
        // never negative; key -1 becomes 2147483647, which lands in bucket 1 of 11.
        int index = (key & 0x7FFFFFFF) % tab.length;

        for(Entry e=tab[index];e!=null;e = e.hash_next){
            if( (e.key == key)  ){
                return true;
            }
        }
        return false;
    }

    public TYPE getValue(short key){
        Entry tab[] = table;
        int index = (key & 0x7FFFFFFF) % tab.length;

        for(Entry e=tab[index];e!=null;e = e.hash_next){
            if( (e.key == key)  ){
                return e.value;
            }
        }
        return null;
    }

    public TYPE removeValue(Entry e) {
        return removeValue(e.key);
    }

    public synchronized TYPE removeValue(short key){
        Entry tab[] = table;
        int index = (key & 0x7FFFFFFF) % tab.length;

        Entry e=tab[index];
        Entry prev = null;

        TYPE o = null;

        while(e != null){

            if( (e.key != key) ) {
                prev = e;
                e = e.hash_next;
                continue;
            }
            o = e.value;

            // Unlinks from the bucket chain first, then from the insertion list below.
            if(prev!=null)
                prev.hash_next = e.hash_next;
            else
                tab[index] = e.hash_next;

            // A lone entry is both tail and head, so removing it empties the list here.
            if(e==tail){
                if(tail.link_next == null) {
                    tail = null;
                    head = null;
                } else {
                    tail = tail.link_next;
                    tail.link_prev = null;
                }
            } else if(e==head){
                if(head.link_prev == null){
                    tail = null;
                    head = null;
                } else {
                    head = head.link_prev;
                    head.link_next = null;
                }
            } else {
                e.link_prev.link_next = e.link_next;
                e.link_next.link_prev = e.link_prev;
            }

            count--;

            // released
            e.link_prev = null;
            e.link_next = null;
            e.hash_next = null;
            e.value = null;

            break;
        }

        return o;
    }

    public synchronized void putValue(short key, TYPE value) {
        // Makes sure the key is not already in the hashtable.
        Entry tab[] = table;
        int index = (key & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index] ; e != null ; e = e.hash_next) {
            // An existing key keeps its place in insertion order; only its value changes.
            if ( (e.key==key) ) {
                e.value = value;
                return;
            }
        }

        // Growth is checked before the new entry goes in, so the bucket index must be recomputed
        // against the new table.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            tab = table;
            index = (key & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        Entry e = new Entry();
        e.key = key;
        e.value = value;

        e.hash_next = tab[index];
        tab[index] = e;

        // New entries always become head, the newest end of the list.
        if(head==null){
            tail = e;
            head = e;
        } else {
            head.link_next = e;
            e.link_prev = head;
            head = e;
        }

        count++;
    }

    /**
     * Drops every entry, while capacity and threshold stay as grown.
     */
    final synchronized void clear() {
        Entry tab[] = table;
        for (int index = tab.length; --index >= 0; )
            tab[index] = null;

        tail = null;
        head = null;

        count = 0;
    }

    /**
     * Capacity goes to 2n+1, for example from 11 to 23 with threshold 17. Only hash_next links
     * change, so insertion order survives.
     */
    private void rehash() {
        int oldCapacity = table.length;
        Entry oldMap[] = table;

        int newCapacity = oldCapacity * 2 + 1;
        Entry newMap[] = new Entry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newMap;

        for (int i = oldCapacity ; i-- > 0 ;) {
            for (Entry old = oldMap[i] ; old != null ; ) {
                Entry e = old;
                old = old.hash_next;

                int index = (e.key & 0x7FFFFFFF) % newCapacity;
                e.hash_next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    @Override
    protected void write(OutputStream out, boolean db) throws IOException {
        // Time is written only outside db mode, and read skips it under the same flag, so both
        // sides must agree on db.
        if (!db) {
            TcpUtil.setlong(out, time);
        }
        TcpUtil.setbyte(out, oType);
        TcpUtil.setint(out, oid);
        // The count goes out as a short, followed by each key and its value's bytes in insertion
        // order.
        TcpUtil.setshort(out, (short)count);

        Entry en = getFirst();
        while(en != null){
            TcpUtil.setshort(out, en.key);
            TcpUtil.setbytes(out, en.value.toBytes());
            en = en.link_next;
        }
    }

    @Override
    protected IRecord read(InputStream in, boolean db) {
        if (!db) {
            time = TcpUtil.getlong(in);
        }
        oType = TcpUtil.getbyte(in);
        oid = TcpUtil.getint(in);

        // Entries are re-added with putValue in stream order, which rebuilds the same insertion
        // order. Each value is taken from the stream by TypeUtil.next.
        int count = TcpUtil.getshort(in);

        for (int t=0;t<count;t++) {
            short key = TcpUtil.getshort(in);
            TYPE value = TypeUtil.next(in);

            putValue(key, value);
        }

        return this;
    }

    @Override
    public String toString() {
        return headerPartToString().append(contentsPartToString(true)).toString();
    }

    private StringBuilder headerPartToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RealtimeObject ");
        sb.append(DateUtils.getTimestampString(time));
        sb.append(" ").append(OTypeDef.names.getName(oType));
        sb.append(" oid=").append(oid).append(" ");
        return sb;
    }

    /**
     * Lists each key's name from MxDef in insertion order, adding =value only when needValue is
     * true.
     */
    private StringBuilder contentsPartToString(boolean needValue) {
        StringBuilder sb = new StringBuilder();
        Entry en = getFirst();
        while (en != null) {
            sb.append(MxDef.names.getName(en.key));
            if (needValue) {
                sb.append("=").append(en.value).append(" ");
            }
            en = en.link_next;
        }
        return sb;
    }

}
