/*
 * Reports throwables and gives OutOfMemoryError special handling. For an OOM it sets error type
 * 1003 on the resource monitor, which also dumps active transactions. It then builds a text from a
 * header, the thread name and id, and the stack trace, and sends that text once per hash through
 * addError. Last it enqueues an error event carrying the same hash. With log set it also logs the
 * message and trace, throttled by logging_output_period. Every failure inside is caught and
 * logged, so raise never throws.
 */
package aries.base;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.core.TextTypeDef;
import aries.lang.record.TextRecord;
import aries.util.HashUtil;
import aries.util.IntBoundSet;

public class ErrorRaiser {

    /**
     * Hashes of texts already queued, so identical text is sent once; its capacity comes from
     * max_number_of_text.
     */
    private static final IntBoundSet ERRORS = new IntBoundSet(ConfigCache.getInt("max_number_of_text"));

    private ErrorRaiser() {}

    public static void raise(Thread thread, Throwable throwable) {
        raise(thread, throwable, false);
    }

    public static void raise(Thread thread, Throwable throwable, boolean log) {
        try {
            if (throwable instanceof OutOfMemoryError) {
                InternalResourceMonitor.getInstance().setErrorType((short) 1003);
                StringBuilder sb = new StringBuilder();
                sb.append("OUT_OF_MEMORY DETECTED").append('\n');
                if (thread != null) {
                    sb.append("THREAD").append(" : ").append(thread.getName()).append("(").append(thread.getId())
                            .append(")").append('\n');
                }
                sb.append(ThreadStack.toString(throwable.getStackTrace()));
                String message = sb.toString();
                int hash = HashUtil.hash(message);
                addError(hash, message);
                // No transaction and no application key are known here, so both are passed as
                // zero.
                ErrorSender.enqueueSending((short) 1003, hash, 0L, 0);
            }
            if (log) {
                // Names the current thread, not the thread argument, which may differ.
                Logger.info("I016", String.format("%s %s", new Object[] { Thread.currentThread().getName(), throwable.getMessage() }),
                        ConfigCache.getInt("logging_output_period"));
                Logger.trace("I016", throwable, ConfigCache.getInt("logging_output_period"));
            }
        } catch (Throwable innerThrowable) {
            Logger.info("I039",
                    String.format("%s %s", new Object[] { Thread.currentThread().getName(), innerThrowable.getMessage() }),
                    ConfigCache.getInt("logging_output_period"));
        }
    }

    /**
     * The key is recorded only after the queue accepted the record, so a rejected text is retried
     * on the next call with the same key. Two different texts that hash alike: only the first is
     * sent.
     */
    public static void addError(int key, String value) {
        if ((!ERRORS.contains(key)) && (enqueueSendingAndGetResult(key, value))) {
            ERRORS.put(key);
        }
    }

    private static boolean enqueueSendingAndGetResult(int hash, String value) {
        TextRecord record = TextRecord.create(TextTypeDef.DETAIL_MSG, hash, value);
        boolean result = RecordSender.enqueueSendingAndGetResult(AgentSendPriority.ESSENTIAL_LOW, record);
        // A rejected record is logged only when _debug_agent_text is set; otherwise the drop is
        // silent.
        if ((!result) && (ConfigCache.getBoolean("_debug_agent_text"))) {
            Logger.info("D014", record.toString());
        }
        return result;
    }
}
