package aries.util;

import aries.enums.DateTimeFormatList;

import java.time.Instant;
import java.time.ZoneId;

/**
 * Writes times in the formats of {@link DateTimeFormatList}.
 */
public class DateConvertor {

    private DateConvertor() {
    }

    /**
     * @return the epoch milliseconds in the format, in the JVM's time zone
     */
    public static String getDateFormat(long time, DateTimeFormatList format) {
        return format.getFormatter().format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
    }
}
