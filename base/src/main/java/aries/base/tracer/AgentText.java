/*
 * Sends each distinct piece of agent text, such as method names, SQL, service names, thread names,
 * stack frames and user ids, once as a TextRecord keyed by an int hash. Each category keeps its
 * own IntBoundSet of hashes already queued. Every add checks that set, enqueues through
 * RecordSender, and records the hash only when the queue accepted the record. reset clears all
 * sets, after which every text is sent again on its next use.
 */
package aries.base.tracer;

import aries.base.AgentSendPriority;
import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.RecordSender;
import aries.base.config.Config;
import aries.base.log.Logger;
import aries.base.sampler.StackTraceElementToHashCode;
import aries.core.TextTypeDef;
import aries.lang.record.TextRecord;
import aries.util.IntBoundSet;

public class AgentText {

    /**
     * Capacities come from Config: method names use max_number_of_method, SQL uses
     * max_number_of_sql, thread stacks and stack traces use max_number_of_stack, and every other
     * category uses max_number_of_text.
     */
    private static final IntBoundSet method = new IntBoundSet(Config.max_number_of_method);
    private static final IntBoundSet errors = new IntBoundSet(Config.max_number_of_text);
    private static final IntBoundSet transaction = new IntBoundSet(Config.max_number_of_text);
    private static final IntBoundSet externalcall = new IntBoundSet(Config.max_number_of_text);
    private static final IntBoundSet sql = new IntBoundSet(Config.max_number_of_sql);

    private static final IntBoundSet browser = new IntBoundSet(Config.max_number_of_text);
    private static final IntBoundSet thread = new IntBoundSet(Config.max_number_of_text);
    private static final IntBoundSet threadStack = new IntBoundSet(Config.max_number_of_stack);
    private static final IntBoundSet userText = new IntBoundSet(Config.max_number_of_text);
    private static final IntBoundSet stackTrace = new IntBoundSet(Config.max_number_of_stack);
    private static final IntBoundSet dbConnection = new IntBoundSet(Config.max_number_of_text);

    private AgentText() {
    }

    /**
     * Package-private, giving other tracer classes access to the set of service-name hashes
     * already queued.
     */
    static IntBoundSet getTransaction() {
        return transaction;
    }

    /**
     * Clearing every set means no key is recognized anymore, so each text is re-enqueued on its
     * next add; records already queued are not touched.
     */
    public static void reset() {
        method.clear();
        transaction.clear();
        errors.clear();
        externalcall.clear();
        sql.clear();
        browser.clear();
        thread.clear();
        threadStack.clear();
        userText.clear();
        stackTrace.clear();
        dbConnection.clear();

        Logger.info("I001", "Clean Agent Text Buffer(B)");
    }

    /**
     * Keys are hashes chosen by the caller; two different texts that share a key in one category
     * are treated as the same, so only the first is sent.
     */
    public static void addMethod(int key, String value) {
        if (!method.contains(key)) {
            if (enqueueSendingAndGetResult(TextTypeDef.METHOD, key, value)) {
                method.put(key);
            }
        }
    }

    public static void addError(int key, String value) {
        if (!errors.contains(key)) {
            if (enqueueSendingAndGetResult(TextTypeDef.DETAIL_MSG, key, value)) {
                errors.put(key);
            }
        }
    }

    public static void addServiceName(int key, String value) {
        if (!transaction.contains(key)) {
            if (enqueueSendingAndGetResult(TextTypeDef.SERVICE, key, value)) {
                transaction.put(key);
            }
        }
    }

    public static void addExternalCallName(int key, String value) {
        if (!externalcall.contains(key)) {
            if (enqueueSendingAndGetResult(TextTypeDef.EXTERNALCALL, key, value)) {
                externalcall.put(key);
            }
        }
    }

    public static void addSql(int key, String value) {
        if (!sql.contains(key)) {
            if (enqueueSendingAndGetResult(TextTypeDef.SQL, key, value)) {
                sql.put(key);
            }
        }
    }

    public static void addBrowser(int key, String value) {
        if (!browser.contains(key)) {
            if (enqueueSendingAndGetResult(TextTypeDef.BROWSER_INFO, key, value)) {
                browser.put(key);
            }
        }
    }

    /**
     * Returns the key unchanged so a caller can register the name and keep using its id in one
     * expression.
     */
    public static int addThreadName(int key, String value) {
        if (!thread.contains(key)) {
            if (enqueueSendingAndGetResult(TextTypeDef.THREAD_NAME, key, value)) {
                thread.put(key);
            }
        }
        return key;
    }

    private static void addThreadStack(int hash, StackTraceElement stackTraceElement) {
        if (!threadStack.contains(hash)) {
            if (enqueueSendingAndGetResult(TextTypeDef.THREAD_STACK, hash, stackTraceElement.toString())) {
                threadStack.put(hash);
            }
        }
    }

    /**
     * Each frame is keyed by StackTraceElement.hashCode whatever the Java version, and its
     * toString text is sent. The returned array is index-aligned with the input, and a null array
     * returns null.
     */
    public static int[] addThreadStack(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements != null) {
            int[] ints = new int[stackTraceElements.length];
            for (int i = 0; i < stackTraceElements.length; i++) {
                ints[i] = stackTraceElements[i].hashCode();
                addThreadStack(ints[i], stackTraceElements[i]);
            }
            return ints;
        }
        return null;
    }

    public static void addLogin(int hash, String value) {
        if (!userText.contains(hash)) {
            if (enqueueSendingAndGetResult(TextTypeDef.USER_ID, hash, value)) {
                userText.put(hash);
            }
        }
    }

    private static void addStackTrace(int hash, StackTraceElement stackTraceElement) {
        if (!stackTrace.contains(hash)) {
            if (enqueueSendingAndGetResult(TextTypeDef.STACK_TRACE, hash, stackTraceElement.toString())) {
                stackTrace.put(hash);
            }
        }
    }

    /**
     * Unlike the thread-stack variant, this returns boxed Integers and picks the hash by runtime:
     * StackTraceElement.hashCode when JavaVersion.isGreaterThan(JAVA_V9) holds,
     * StackTraceElementToHashCode otherwise.
     */
    public static Integer[] addStackTrace(StackTraceElement[] stackTraceElements) {
        Integer[] hashes = new Integer[stackTraceElements.length];
        // Evaluated once per call rather than once per frame, since the version cannot change
        // during the loop.
        boolean jdk9OrHigh = JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9);
        for (int i = 0; i < stackTraceElements.length; i++) {
            if (jdk9OrHigh) {
                hashes[i] = stackTraceElements[i].hashCode();
            } else {
                hashes[i] = StackTraceElementToHashCode.hashCode(stackTraceElements[i]);
            }
            addStackTrace(hashes[i], stackTraceElements[i]);
        }
        return hashes;
    }

    /**
     * The name is sent at most once per hash until reset, so callers can call this on every
     * connection use.
     */
    public static void addDBConnectionNameIfAbsent(int hash, String name) {
        if (!dbConnection.contains(hash)) {
            if (enqueueSendingAndGetResult(TextTypeDef.DB_CONNECTION, hash, name)) {
                dbConnection.put(hash);
            }
        }
    }

    // Only texts that were actually queued are remembered, so failed ones are retried next time
    private static boolean enqueueSendingAndGetResult(byte type, int hash, String value) {
        TextRecord record = TextRecord.create(type, hash, value);
        boolean result = RecordSender.enqueueSendingAndGetResult(AgentSendPriority.ESSENTIAL_LOW, record);
        // A refused record is logged only when Config._debug_agent_text is set; otherwise the
        // refusal is silent and only the false return signals it.
        if (!result && Config._debug_agent_text) {
            Logger.info("D014", record.toString());
        }
        return result;
    }
}
