/*
 * Accumulates values per key, merging repeated keys with the given combiner, and synchronizes
 * every method on the instance. popAll swaps in a fresh map and hands the old one to the caller,
 * so later adds go only to the new map.
 */
package aries.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BinaryOperator;

/**
 * 按键合并统计值的线程安全收集器
 * @param <K> 键
 * @param <V> 值
 */
public class KeyedStatisticCollector<K,V>
{
    private final BinaryOperator<V> combiner;
    private HashMap<K,V> map = new HashMap<>();

    public KeyedStatisticCollector( BinaryOperator<V> combiner )
    {
        this.combiner = combiner;
    }

    /**
     * With Integer::sum as the combiner, add("a", 2) then add("a", 3) stores 5.
     */
    synchronized public void add( K key, V value )
    {
        if ( map.containsKey( key ) ) {
            map.put( key, combiner.apply( map.get( key ), value ) );
        } else {
            map.put( key, value );
        }
    }

    synchronized public Map<K,V> popAll()
    {
        HashMap<K,V> result = map;
        map = new HashMap<>();
        return result;
    }

    /**
     * Returns the live map rather than a copy, so later adds change it until the next popAll
     * replaces it.
     */
    synchronized public Map<K,V> getAll()
    {
        return map;
    }

    synchronized public int getSize()
    {
        return map.size();
    }
}
