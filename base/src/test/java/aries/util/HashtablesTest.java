package aries.util;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HashtablesTest {

    @Test
    void stringKeyHashtableHoldsNullValuesAndEnumeratesASnapshot() {
        StringKeyHashtable t = new StringKeyHashtable(1, 1.0f);
        assertNull(t.put("a", 1));
        assertEquals(1, t.put("a", 2));
        t.put("b", null);
        Enumeration<String> keys = t.keys();
        assertEquals(2, t.remove("a"));
        assertNull(t.get("b"));
        assertEquals(Arrays.asList("a", "b"), sorted(Collections.list(keys)));
        assertEquals(1, t.size());
    }

    @Test
    void intKeyedTablesAndSetsPutGetRemoveIterate() {
        IntKeyHashtable t = new IntKeyHashtable();
        t.put(-5, "x");
        t.put(7, "y");
        assertEquals("y", t.put(7, "z"));
        assertEquals("x", t.remove(-5));
        assertArrayEquals(new int[]{7}, SortUtil.sort_int(t.keys(), t.size()));

        BulkSimpleHashMap bulk = new BulkSimpleHashMap(3, 1, 1.0f);
        for (int key = -4; key < 5; key++) {
            bulk.put(key, key * 10);
        }
        bulk.remove(0);
        assertEquals(8, bulk.size());
        assertEquals(-40, bulk.get(-4));
        assertEquals(Arrays.asList(-4, -3, -2, -1, 1, 2, 3, 4), sorted(Collections.list(bulk.keys())));

        IntSet set = new IntSet(1, 1.0f);
        set.put(42);
        assertEquals(42, set.getFast(42));
        assertEquals(0, set.getFast(43));
        IntEnumeration e = set.elements();
        assertTrue(e.hasMoreInt());
        assertEquals(42, e.nextInt());
        set.remove(42);
        assertTrue(set.isEmpty());

        IntBoundSet bound = new IntBoundSet(2);
        bound.put(1);
        bound.put(2);
        bound.put(3);
        assertFalse(bound.contains(1));
        assertTrue(bound.contains(2) && bound.contains(3));
    }

    @Test
    void threadKeyHashtableFindsByThreadOrHashCodeAcrossRehash() {
        ThreadKeyHashtable t = new ThreadKeyHashtable(1, 1.0f);
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < 20; i++) {
            Thread thread = new Thread("t" + i);
            threads.add(thread);
            assertNull(t.put(thread, "v" + i));
        }
        Thread third = threads.get(3);
        assertEquals("v3", t.put(third, "w3"));
        assertEquals("w3", t.get(third));
        assertEquals("w3", t.get(third.hashCode()));
        assertTrue(t.containsKey(third));
        assertEquals("w3", t.remove(third));
        assertNull(t.get((Object) third));
        assertFalse(t.containsKey(third));
        assertEquals(19, t.size());
        assertEquals(19, Collections.list(t.keys()).size());
        assertTrue(Collections.list(t.elements()).contains("v19"));
    }

    @Test
    void hashedVectorKeepsFirstPutOrderAndReplacesInPlace() {
        HashedVector v = new HashedVector(1, 1.0f);
        v.put("b", 1);
        v.put("a", 2);
        assertEquals(1, v.put("b", 3));
        assertEquals(2, v.size());
        assertEquals(3, v.get(0));
        assertEquals(2, v.get("a"));
        assertEquals(1, v.getIndex("a"));
        assertEquals(-1, v.getIndex("c"));
        assertTrue(v.containsKey("b"));
    }

    private static <T extends Comparable<T>> List<T> sorted(List<T> list) {
        Collections.sort(list);
        return list;
    }
}
