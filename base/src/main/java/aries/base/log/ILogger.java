package aries.base.log;

/**
 * A log writer: the file logger ({@link LoggerImpl}) or the fallback ({@link LoggerDummyImpl}) that {@link Logger}
 * hands on to.
 */
public interface ILogger {

    ILogger open(boolean includeInstrument);

    void close(boolean includeInstrument);

    String getFileName();

    void info(Object obj);

    void info(String aMessageKEY, Object obj);

    void info(String message);

    void info(String aMessageKEY, String message);

    /**
     * Write to the instrumentation log file.
     */
    void info(String aMessageKEY, String message, byte type);

    void debug(Object obj);

    void debug(String aMessageKEY, Object obj);

    void debug(String msg);

    void debug(String aMessageKEY, String msg);

    void trace(Object obj);

    void trace(String aMessageKEY, Object obj);

    void trace(String msg);

    void trace(String aMessageKEY, String msg);
}
