package aries.base.log;

import aries.base.config.ConfigCache;
import aries.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's log: static front that hands on to the current {@link ILogger}, the file logger once the
 * configuration is loaded, the console before that.
 * <p>
 * Levels (log_level): 0 off, 1 info, 2 debug, 3 trace. The forms with a trailing {@code int} write the same
 * message (key and text) at most once in that many seconds.
 */
public class Logger {
    private static final int MAX_THROTTLED_MESSAGES = 1000;

    private static volatile ILogger logger = LoggerDummyImpl.getInstance();

    private static volatile byte level = 1;

    /** message key and text -> the time it may be written again (ms) */
    private static final ConcurrentHashMap<String, Long> throttled = new ConcurrentHashMap<String, Long>();

    private Logger() {
    }

    /**
     * Replace the log writer, which takes the configured log_level; null falls back to the console.
     */
    public static void set(ILogger newLogger) {
        if (newLogger != null) {
            level = ConfigCache.getByte("log_level");
        }
        ILogger old = logger;
        logger = newLogger == null ? LoggerDummyImpl.getInstance() : newLogger;
        if (old != logger) {
            old.close(true);
        }
    }

    public static void open(boolean includeInstrument) {
        logger = logger.open(includeInstrument);
    }

    public static String getFileName() {
        return logger.getFileName();
    }

    public static void setLevel(byte newLevel) {
        level = newLevel;
    }

    public static boolean isInfo() {
        return level > 0;
    }

    public static boolean isDebug() {
        return level > 1;
    }

    public static boolean isTrace() {
        return level > 2;
    }

    private static String toString(Throwable throwable) {
        return throwable == null ? null : StringUtils.getStackTrace(throwable);
    }

    /**
     * @return whether the message may be written now, at most once in the given seconds.
     */
    private static boolean pass(String aMessageKEY, String message, int periodSeconds) {
        if (periodSeconds <= 0) {
            return true;
        }
        String key = aMessageKEY + ":" + message;
        long now = System.currentTimeMillis();
        Long next = throttled.get(key);
        if (next != null && next > now) {
            return false;
        }
        if (throttled.size() > MAX_THROTTLED_MESSAGES) {
            throttled.clear();
        }
        throttled.put(key, now + periodSeconds * 1000L);
        return true;
    }

    public static void info(Object obj) {
        logger.info(obj);
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void info(String aMessageKEY, Object obj) {
        logger.info(aMessageKEY, obj);
    }

    public static void info(String aMessageKEY, String message) {
        logger.info(aMessageKEY, message);
    }

    public static void info(String aMessageKEY, Throwable throwable) {
        logger.info(aMessageKEY, toString(throwable));
    }

    public static void info(String aMessageKEY, String message, int periodSeconds) {
        if (isInfo() && pass(aMessageKEY, message, periodSeconds)) {
            logger.info(aMessageKEY, message);
        }
    }

    public static void info(String aMessageKEY, Throwable throwable, int periodSeconds) {
        if (isInfo() && pass(aMessageKEY, String.valueOf(throwable), periodSeconds)) {
            logger.info(aMessageKEY, toString(throwable));
        }
    }

    /**
     * Write to the instrumentation log (type 1).
     */
    public static void info(String aMessageKEY, String message, byte type) {
        logger.info(aMessageKEY, message, type);
    }

    /**
     * Write the message, and to the console too when {@code console} is set.
     */
    public static void info(String aMessageKEY, String message, boolean console) {
        logger.info(aMessageKEY, message);
        if (console && logger != LoggerDummyImpl.getInstance()) {
            LoggerDummyImpl.getInstance().info(aMessageKEY, message);
        }
    }

    public static void info(String message, boolean console) {
        info(null, message, console);
    }

    public static void debug(Object obj) {
        logger.debug(obj);
    }

    public static void debug(String message) {
        logger.debug(message);
    }

    public static void debug(String aMessageKEY, Object obj) {
        logger.debug(aMessageKEY, obj);
    }

    public static void debug(String aMessageKEY, String message) {
        logger.debug(aMessageKEY, message);
    }

    public static void debug(String aMessageKEY, Throwable throwable) {
        if (isDebug()) {
            logger.debug(aMessageKEY, toString(throwable));
        }
    }

    public static void debug(String aMessageKEY, String message, int periodSeconds) {
        if (isDebug() && pass(aMessageKEY, message, periodSeconds)) {
            logger.debug(aMessageKEY, message);
        }
    }

    public static void debug(String aMessageKEY, Throwable throwable, int periodSeconds) {
        if (isDebug() && pass(aMessageKEY, String.valueOf(throwable), periodSeconds)) {
            logger.debug(aMessageKEY, toString(throwable));
        }
    }

    public static void trace(Object obj) {
        logger.trace(obj);
    }

    public static void trace(String aMessageKEY, String message) {
        logger.trace(aMessageKEY, message);
    }

    public static void trace(String aMessageKEY, Throwable throwable) {
        if (isTrace()) {
            logger.trace(aMessageKEY, toString(throwable));
        }
    }

    public static void trace(String aMessageKEY, String message, int periodSeconds) {
        if (isTrace() && pass(aMessageKEY, message, periodSeconds)) {
            logger.trace(aMessageKEY, message);
        }
    }

    public static void trace(String aMessageKEY, Throwable throwable, int periodSeconds) {
        if (isTrace() && pass(aMessageKEY, String.valueOf(throwable), periodSeconds)) {
            logger.trace(aMessageKEY, toString(throwable));
        }
    }
}
