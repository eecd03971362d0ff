package aries.enums;

import java.time.format.DateTimeFormatter;

/**
 * Date and time formats the agent writes in its messages.
 */
public enum DateTimeFormatList {
    YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss");

    private final DateTimeFormatter formatter;

    DateTimeFormatList(String pattern) {
        this.formatter = DateTimeFormatter.ofPattern(pattern);
    }

    public DateTimeFormatter getFormatter() {
        return formatter;
    }
}
