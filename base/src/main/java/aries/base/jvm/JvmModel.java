package aries.base.jvm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JVM facts by group, in the order they were added.
 */
public class JvmModel {
    private final Map<String, List<JvmItemVO>> jvmInfo = new LinkedHashMap<String, List<JvmItemVO>>();

    void add(String group, JvmItemVO item) {
        List<JvmItemVO> items = jvmInfo.get(group);
        if (items == null) {
            items = new ArrayList<JvmItemVO>();
            jvmInfo.put(group, items);
        }
        items.add(item);
    }

    public Map<String, List<JvmItemVO>> getJvmInfo() {
        return jvmInfo;
    }
}
