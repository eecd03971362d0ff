/*
 * Formats and parses dates with three fixed patterns: compact yyyyMMdd days, "yyyy-MM-dd/HH:mm:ss"
 * timestamps and compact HHmmss times. Epoch-millisecond conversions and the current-time helpers
 * use the system default zone, while getDayStart uses UTC.
 */
package aries.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtils {
    /**
     * DateTimeFormatter is immutable and thread-safe, so these shared static instances can be used
     * from any thread.
     */
    private static final DateTimeFormatter yyyyMMdd = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter yyyyMMddHHmmss = DateTimeFormatter.ofPattern("yyyy-MM-dd/HH:mm:ss");
    private static final DateTimeFormatter HHmmss = DateTimeFormatter.ofPattern("HHmmss");

    private DateUtils() {

    }

    public static String yyyyMMdd(long timestamp) {
        // Negative timestamps return the fixed epoch day string and are never converted through
        // the zone.
        if (timestamp < 0) {
            return "19700101";
        }
        Instant instant = Instant.ofEpochMilli(timestamp);
        LocalDate date = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        return date.format(yyyyMMdd);
    }

    public static String getCurrentDate() {
        return LocalDate.now().format(yyyyMMdd);
    }

    public static String getCurrentTimestampString() {
        LocalDateTime now = LocalDateTime.now();
        return now.format(yyyyMMddHHmmss);
    }

    public static String getTimestampString(long timestamp) {
        // Negative timestamps return the fixed epoch string in the same pattern, regardless of the
        // system zone.
        if (timestamp < 0) {
            return "1970-01-01/00:00:00";
        }
        Instant instant = Instant.ofEpochMilli(timestamp);
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return dateTime.format(yyyyMMddHHmmss);
    }

    public static String getCurrentTimeString() {
        LocalTime now = LocalTime.now();
        return now.format(HHmmss);
    }


    /**
     * Parses a yyyyMMdd string and returns local midnight that many days earlier, so before 3
     * steps back three calendar days and a negative value steps forward. Text that can't be parsed
     * yields the current instant, not a midnight.
     */
    public static Date beforeDate(String date, int before) {
        try {
            LocalDate localDate = LocalDate.parse(date, yyyyMMdd);
            return beforeDate(localDate, before);
        } catch (DateTimeParseException e) {
            return new Date();
        }
    }

    private static Date beforeDate(LocalDate localDate, int before) {
        LocalDate adjustedDate = localDate.minusDays(before);
        LocalDateTime startOfDay = adjustedDate.atStartOfDay();
        return Date.from(startOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Returns midnight in UTC, unlike beforeDate, which uses the system zone. Malformed input
     * throws DateTimeParseException here instead of falling back.
     */
    public static long getDayStart(String dayString) {
        LocalDate date = LocalDate.parse(dayString, yyyyMMdd);
        ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneOffset.UTC);
        return zonedDateTime.toInstant().toEpochMilli();
    }

}
