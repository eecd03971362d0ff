package aries.logger;

import aries.base.MessageId;
import aries.base.log.Logger;

/**
 * Log of the code shared by the agent's modules and its network layer (aries.nio, aries.util): hands each message
 * on to {@link Logger}. Warnings and errors are written at the info level, debug messages at the debug level.
 */
public class CommonLogger {

    private CommonLogger() {
    }

    public static void debug(String message) {
        Logger.debug(MessageId.I001, message);
    }

    public static void debug(Throwable throwable) {
        Logger.debug(MessageId.I001, throwable);
    }

    public static void warn(String message) {
        Logger.info(MessageId.I001, message);
    }

    public static void warn(Throwable throwable) {
        Logger.info(MessageId.I001, throwable);
    }

    public static void error(Throwable throwable) {
        Logger.info(MessageId.I001, throwable);
    }
}
