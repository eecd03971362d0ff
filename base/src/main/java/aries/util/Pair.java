package aries.util;

/**
 * Two values returned together.
 */
public class Pair<K, V> {
    public final K v1;
    public final V v2;

    private Pair(K v1, V v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public static <K, V> Pair<K, V> create(K v1, V v2) {
        return new Pair<K, V>(v1, v2);
    }
}
