/*
 * Converts between JSON text and Java collections through this package's JSONObject and JSONArray.
 * The serialize overloads wrap a List or Map and return its text, and deserialize chooses the
 * parser from the first character.
 */
package aries.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class JSONUtil {
    public static String serialize(List obj) {
        return new JSONArray(obj).toString();
    }

    public static String serialize(Map obj) {
        return new JSONObject(obj).toString();        
    }

    /**
     * Returns null for null input and for text not starting with { or [, including text with
     * leading whitespace. Only top-level keys or elements are copied, each as get returns it.
     */
    public static Object deserialize(String json) throws Exception {
        if (json == null) {
            return null;
        }

        if (json.startsWith("{")) {
            Properties map = new Properties();

            JSONObject jsonObj = new JSONObject(json);
            Iterator iterator = jsonObj.keys();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                map.put(key, jsonObj.get(key));
            }

            return map;
        } else if (json.startsWith("[")) {
            ArrayList arr = new ArrayList();

            JSONArray jsonObj = new JSONArray(json);
            for (int i=0, n=jsonObj.length(); i<n; i++) {
                arr.add(jsonObj.get(i));
            }

            return arr;
        }
        return null;
    }

    /**
     * Prints the serialized form of a Properties holding an empty Vector under key a.
     */
    public static void main(String[] args) {
        Properties p = new Properties();
        p.put("a", new Vector());
        System.out.println(JSONUtil.serialize(p));
    }
}
