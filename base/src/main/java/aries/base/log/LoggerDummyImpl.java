package aries.base.log;

import aries.base.util.AgentProperty;

/**
 * The logger used before the log file is opened, and when it can't be written: it prints to the console
 * (unless -Dagent.console.log=false).
 */
public class LoggerDummyImpl implements ILogger {
    private static final LoggerDummyImpl INSTANCE = new LoggerDummyImpl();

    private LoggerDummyImpl() {
    }

    public static LoggerDummyImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public ILogger open(boolean includeInstrument) {
        return this;
    }

    @Override
    public void close(boolean includeInstrument) {
    }

    @Override
    public String getFileName() {
        return null;
    }

    private void print(String aMessageKEY, String message) {
        if (message == null || !AgentProperty.IS_CONSOLE_LOG) {
            return;
        }
        System.out.println("[Jennifer]" + (aMessageKEY == null || aMessageKEY.isEmpty() ? "" : " [" + aMessageKEY + "]") + " " + message);
    }

    @Override
    public void info(Object obj) {
        info("", obj);
    }

    @Override
    public void info(String aMessageKEY, Object obj) {
        if (obj != null) {
            info(aMessageKEY, obj.toString());
        }
    }

    @Override
    public void info(String message) {
        info(null, message);
    }

    @Override
    public void info(String aMessageKEY, String message) {
        print(aMessageKEY, message);
    }

    @Override
    public void info(String aMessageKEY, String message, byte type) {
    }

    @Override
    public void debug(Object obj) {
    }

    @Override
    public void debug(String aMessageKEY, Object obj) {
    }

    @Override
    public void debug(String msg) {
    }

    @Override
    public void debug(String aMessageKEY, String msg) {
    }

    @Override
    public void trace(Object obj) {
    }

    @Override
    public void trace(String aMessageKEY, Object obj) {
    }

    @Override
    public void trace(String msg) {
    }

    @Override
    public void trace(String aMessageKEY, String msg) {
    }
}
