/*
 * A single instance fronts a static map. The map records, for each class name plus class-loader
 * identity, whether that class was hooked. It can be exported as a list of maps holding the class,
 * loader and flag.
 */
package aries.control.util;

import aries.base.log.Logger;
import aries.lang.BOOL;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;
import aries.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ServletFilterCache {
    /**
     * Static, so it is shared by every instance and lives as long as the class.
     */
    private static final Map<String, Boolean> CACHE = new HashMap<String, Boolean>();
    private static ServletFilterCache instance = new ServletFilterCache();

    public static ServletFilterCache getInstance() {
        return instance;
    }

    /**
     * Builds keys such as "com.x.F com.y.L@1a2b", using the loader's identity hash in hex; a null
     * loader becomes "BootstrapClassLoader".
     */
    private String generateCacheKey(String className, ClassLoader loader) {
        StringBuilder sb = new StringBuilder();

        sb.append(className);
        sb.append(" ");

        if (loader != null) {
            sb.append(loader.getClass().getName())
                    .append("@")
                    .append(Integer.toHexString(loader.hashCode()));
        } else {
            sb.append("BootstrapClassLoader");
        }

        return sb.toString();
    }

    public boolean contain(String className, ClassLoader loader) {
        return CACHE.containsKey(generateCacheKey(className, loader));
    }

    public void put(String className, ClassLoader loader, boolean isHook) {
        CACHE.put(generateCacheKey(className, loader), isHook);
    }

    /**
     * Takes a raw key in the form built by generateCacheKey, not a class name.
     */
    public void remove(String key) {
        CACHE.remove(key);
    }

    public void clear() {
        CACHE.clear();
    }

    public byte[] toBytes() {
        return toTLIST().toBytes();
    }

    private TLIST toTLIST() {
        if (CACHE.isEmpty()) return new TLIST();
        TLIST list = new TLIST();
        for (String key : CACHE.keySet()) {
            try {
                // Splits each key at the space into the class name and the loader text; a key that
                // fails to convert is logged and skipped.
                String[] cuts = StringUtils.token(key, " ");
                TMAP tmap = new TMAP();
                tmap.put("clazz", TypeConverter.toSTRING(cuts[0]));
                tmap.put("loader", TypeConverter.toSTRING(cuts[1]));
                tmap.put("isHook", new BOOL(CACHE.get(key)));
                list.add(tmap);
            } catch (Exception e) {
                Logger.info("I001", e);
            }
        }
        return list;
    }
}
