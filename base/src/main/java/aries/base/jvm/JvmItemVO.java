package aries.base.jvm;

/**
 * One JVM fact: name, value (a List of lines when it is printed line by line) and a unit or note.
 */
public class JvmItemVO {
    private final String name;
    private final Object value;
    private final String desc;
    private final boolean useOutputFormat;

    public JvmItemVO(String name, Object value, String desc, boolean useOutputFormat) {
        this.name = name;
        this.value = value;
        this.desc = desc;
        this.useOutputFormat = useOutputFormat;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * @return true if the value is printed on lines of its own (lists, paths)
     */
    public boolean useOutputFormat() {
        return useOutputFormat;
    }
}
