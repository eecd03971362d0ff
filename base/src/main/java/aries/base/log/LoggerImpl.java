package aries.base.log;

import aries.base.config.ConfigCache;
import aries.base.util.AgentProperty;
import aries.base.util.BaseConfigureUtils;
import aries.util.DateUtils;
import aries.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * An Object using to log.
 */
public class LoggerImpl implements ILogger {
    /**
     * Both prefixes start with "agent_". Instrumentation file names also contain "instrument",
     * which LoggerMaxAgeWorker uses to exclude them from age-based deletion.
     */
    private static final String   PREFIX_LOG         = "agent_";

    private static final String   BCI_LOG            = "agent_instrument_";

    private static final String   LOG_EXTENSION      = ".log";

    private static final String   SEPARATE           = "_";

    private final LoggerHandler   handler;

    /** The log file */
    private PrintWriter           out                = null;

    /** The instrumentation log file */
    private PrintWriter           bciWriter          = null;

    /** Key of the opened log file (file name and encoding) */
    private String                fileKey            = null;

    /** The target log file */
    private String                fileName           = null;

    /** Last time a throttled message or rotation check happened (ms). */
    private long                  lastLogTimeMillis  = 0;

    /** current date */
    private String                currentDate        = null;

    public LoggerImpl() {
        this(new LoggerHandler());
    }

    public LoggerImpl(LoggerHandler handler) {
        this.handler = handler;
    }

    /**
     * The writer is reopened only when the file name or the encoding changes, since both are part
     * of the key. With an unchanged key and includeInstrument set, the instrumentation file is
     * still recreated, which empties it.
     */
    @Override
    public ILogger open(boolean includeInstrument) {
        try {
            // When rotation is on, this also sets currentDate, which rotation() later compares
            // against.
            fileName = createFileName();

            String newKey = fileName + ":" + ConfigCache.getValue("log_encoding");
            if (out != null && newKey.equals(fileKey)) {
                if (includeInstrument) {
                    newOpenBCI();
                }

                return this;
            }

            fileKey = newKey;

            if (!checkAuthLogDirectory()) {
                return this;
            }

            // Only the instrumentation writer is closed when it is about to be reopened. Otherwise
            // it stays open across a rotation.
            close(includeInstrument);

            // Appends, so a restart on the same day continues the existing file.
            out = createPrintWriter(new FileOutputStream(fileName, true));
            if (includeInstrument) {
                openBCI();
            }
        } catch (Exception e) {
            throwException(e);
        }

        return this;
    }

    /**
     * Unlike openBCI(), this always replaces the writer. The new stream is not appended, so
     * earlier instrumentation output is lost.
     */
    private void newOpenBCI() {
        close(bciWriter);

        try {
            bciWriter = createPrintWriter(new FileOutputStream(createBCIFileName(), false));
        } catch (Exception e) {
            throwException(e);
        }
    }

    private void openBCI() {
        if (bciWriter != null) {
            return;
        }

        try {
            bciWriter = createPrintWriter(new FileOutputStream(createBCIFileName(), false));
        } catch (Exception e) {
            throwException(e);
        }
    }

    /**
     * A non-empty source text takes precedence. An inst_id below 1 gives "unknown-instance".
     */
    private String getInstanceId() {
        if (!"".equals(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT)) {
            return AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT;
        }
        short instId = ConfigCache.getShort("inst_id");
        if (instId < 1) {
            return "unknown-instance";
        }

        return String.valueOf(instId);
    }

    /**
     * Get the log directory
     * 
     * @return the directory of log file.
     */
    private String getLogDir() {
        String logDir = ConfigCache.getValue("log_dir");

        // "{agent_home}" is replaced with the agent path minus any trailing separator. For
        // example, agent path "/opt/agent/" and log_dir "{agent_home}/logs" give
        // "/opt/agent/logs".
        if (logDir.startsWith("{agent_home}")) {
            String agentPath = BaseConfigureUtils.getAgentPath();
            // Exclude the last "/" if the path value ends in "/".
            int idx = agentPath.lastIndexOf(File.separator);
            if (idx == agentPath.length() - 1) {
                agentPath = agentPath.substring(0, idx);
            }
            return logDir.replace("{agent_home}", agentPath);
        }

        return logDir;
    }

    /**
     * Create log file name
     * 
     * @return the log file name
     */
    private String createFileName() {
        StringBuilder tmpBuf = new StringBuilder(getLogDir());
        tmpBuf.append(File.separator);

        if (StringUtils.isNotNone(ConfigCache.getValue("log_file"))) {
            tmpBuf.append(ConfigCache.getValue("log_file"));

            if (ConfigCache.getBoolean("log_rotation")) {
                currentDate = DateUtils.getCurrentDate();
                tmpBuf.append(SEPARATE);
                tmpBuf.append(currentDate);
            }
        } else {
            tmpBuf.append(PREFIX_LOG);

            if (ConfigCache.getBoolean("log_rotation")) {
                currentDate = DateUtils.getCurrentDate();
                tmpBuf.append(currentDate);
                tmpBuf.append(SEPARATE);
            }

            short domain = ConfigCache.getShort("domain_id");
            tmpBuf.append(domain < 1 ? "unknown-domain" : domain);
            tmpBuf.append(SEPARATE);
            tmpBuf.append(getInstanceId());
        }
        tmpBuf.append(LOG_EXTENSION);
        return tmpBuf.toString();
    }

    /**
     * There is no date in this name, so there is one instrumentation file per domain and instance.
     * Rotation never switches it.
     */
    private String createBCIFileName() {
        short domain = ConfigCache.getShort("domain_id");
        StringBuilder tmpBuf = new StringBuilder(getLogDir());
        tmpBuf.append(File.separator);
        tmpBuf.append(BCI_LOG);
        tmpBuf.append(domain < 1 ? "unknown-domain" : domain);
        tmpBuf.append(SEPARATE);
        tmpBuf.append(getInstanceId());
        tmpBuf.append(LOG_EXTENSION);
        return tmpBuf.toString();
    }

    /**
     * Auto-flush is on. An empty or unsupported encoding falls back to the platform default
     * charset.
     */
    private PrintWriter createPrintWriter(final FileOutputStream aFileOutputStream) {
        String encodingType = ConfigCache.getValue("log_encoding");
        if (encodingType == null || encodingType.isEmpty()) {
            return new PrintWriter(new OutputStreamWriter(aFileOutputStream), true);
        }

        try {
            return new PrintWriter(new OutputStreamWriter(aFileOutputStream, encodingType), true);
        } catch (UnsupportedEncodingException e) {
            return new PrintWriter(new OutputStreamWriter(aFileOutputStream), true);
        }
    }

    /**
     * mkdirs is tried only when the directory is not writable. An existing but read-only directory
     * therefore also returns false.
     */
    private boolean checkAuthLogDirectory() {
        File dir = new File(getLogDir());
        if (!dir.canWrite()) {
            if (!dir.mkdirs()) {
                // The warning goes to LoggerDummyImpl, because the file itself cannot be used.
                // lastLogTimeMillis limits it to once per 60 s and is shared with rotation(), so a
                // warning also defers the next rotation check.
                long now = System.currentTimeMillis();
                if (now > lastLogTimeMillis + 60000L) {
                    lastLogTimeMillis = now;
                    LoggerDummyImpl.getInstance().info("Please check the log dir: " + dir.getAbsolutePath());
                }

                return false;
            }
        }
        return true;
    }

    /**
     * Nothing is rethrown. Both writers are closed, so later messages are dropped until open()
     * succeeds again.
     */
    private void throwException(Throwable t) {
        close(true);
        long now = System.currentTimeMillis();
        if (now > lastLogTimeMillis + 60000L) {
            lastLogTimeMillis = now;
            LoggerDummyImpl.getInstance().info("Please check the logfile: " + t);
        }
    }

    /**
     * Close the log file
     */
    @Override
    public void close(boolean includeInstrument) {
        close(out);
        out = null;

        if (includeInstrument) {
            close(bciWriter);
            bciWriter = null;
        }
    }

    private void close(PrintWriter aWriter) {
        if (aWriter == null) {
            return;
        }
        try {
            aWriter.close();
        } catch (Exception th) {
            info("I001", th);
        }
    }

    /**
     * Create a new file if it is necessary to rotate the file.
     */
    private void rotation() {
        // The date is compared at most once per minute. When currentDate is null (no
        // rotation-enabled file name has been built yet), no switch happens until open() is called
        // again.
        if (!ConfigCache.getBoolean("log_rotation")) {
            return;
        }
        long now = System.currentTimeMillis();
        // Turnover detection per minute
        if (now > lastLogTimeMillis + 60000L) {
            if (currentDate != null && !currentDate.equals(DateUtils.getCurrentDate())) {
                // Only the main log is reopened. The instrumentation writer stays open.
                open(false);
                handleMaxAge();
            }
            lastLogTimeMillis = now;
        }
    }

    private void handleMaxAge() {
        // Confirm the setting value of "log_max_age".
        short maxAge = ConfigCache.getShort("log_max_age");
        // An out-of-range value is only reported. It is still passed on to the handler unchanged.
        if (maxAge < 0 || maxAge > 365) {
            info("I001", "log_max_age value of 0 to 365 can be used.");
        }
        handler.handleMaxAge(maxAge);
    }

    private void print(final String aLogId, final String aText) {
        // Rotation runs first so that this line lands in the new day's file.
        rotation();
        StringBuilder sb = new StringBuilder(DateUtils.getCurrentTimestampString());

        // The tag reflects the configured level, not the message's. At level 3, info lines are
        // tagged " [TRACE]" too.
        if (ConfigCache.getByte("log_level") == 2) {
            sb.append(" [DEBUG]");
        } else if (ConfigCache.getByte("log_level") == 3) {
            sb.append(" [TRACE]");
        }

        if (aLogId != null) {
            sb.append(" [").append(aLogId).append("]");
        }
        sb.append(" ").append(aText);

        println(out, sb.toString());
    }

    /**
     * No rotation and no level tag. type does not affect the output.
     */
    private void print(final String aLogId, final String aText, final byte type) {
        StringBuilder sb = new StringBuilder(DateUtils.getCurrentTimestampString());
        if (aLogId != null) {
            sb.append(" [").append(aLogId).append("]");
        }
        sb.append(" ").append(aText);

        println(bciWriter, sb.toString());
    }

    private void println(PrintWriter aWriter, String aText) {
        if (aWriter == null) {
            return;
        }
        try {
            aWriter.println(aText);

            // If writing fails, both writers are closed and the line is sent to LoggerDummyImpl so
            // it is not lost.
            aWriter.flush();
        } catch (Exception e) {
            close(true);
            LoggerDummyImpl.getInstance().info(aText);
        }
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * Output the log of output level [info].
     * 
     * @param obj The contents to output the log of [info].
     */
    @Override
    public void info(Object obj) {
        // The key "" prints " []" before the text. The String overloads pass null and print no
        // brackets. debug and trace behave the same.
        info("", obj);
    }

    /**
     * Output the log of output level [info].
     * 
     * @param aMessageKEY The message key
     * @param obj The contents to output the log of [info].
     */
    @Override
    public void info(String aMessageKEY, Object obj) {
        // A null object writes nothing.
        if (obj != null) {
            info(aMessageKEY, obj.toString());
        }
    }

    /**
     * Output the log of output level [info].
     * 
     * @param message The contents to output the log of [info].
     */
    @Override
    public void info(String message) {
        info(null, message);
    }

    /**
     * Output the log of output level [info].
     * 
     * @param aMessageKEY The message key
     * @param message The contents to output the log of [info].
     */
    @Override
    public void info(String aMessageKEY, String message) {
        // Levels: above 0 logs info, above 1 debug, above 2 trace. Level 0 writes nothing.
        if (ConfigCache.getByte("log_level") > 0) {
            print(aMessageKEY, message);
        }
    }

    /**
     * Output the log of output level [info] to the instrumentation log file.
     * 
     * @param aMessageKEY The message key
     * @param message The contents to output.
     * @param type Only type 1 is written.
     */
    @Override
    public void info(String aMessageKEY, String message, byte type) {
        // Only type 1 is written; any other type is dropped.
        if (type == 1 && ConfigCache.getByte("log_level") > 0) {
            print(aMessageKEY, message, type);
        }
    }

    /**
     * Output the log of output level [debug].
     * 
     * @param obj The contents to output the log of [debug].
     */
    @Override
    public void debug(Object obj) {
        debug("", obj);
    }

    /**
     * Output the log of output level [debug].
     * 
     * @param aMessageKEY The message key
     * @param obj The contents to output the log of [debug].
     */
    @Override
    public void debug(String aMessageKEY, Object obj) {
        if (obj != null) {
            debug(aMessageKEY, obj.toString());
        }
    }

    /**
     * Output the log of output level [debug].
     * 
     * @param msg The contents to output the log of [debug].
     */
    @Override
    public void debug(String msg) {
        debug(null, msg);
    }

    /**
     * Output the log of output level [debug].
     * 
     * @param aMessageKEY The message key
     * @param msg The contents to output the log of [debug].
     */
    @Override
    public void debug(String aMessageKEY, String msg) {
        if (ConfigCache.getByte("log_level") > 1) {
            print(aMessageKEY, msg);
        }
    }

    /**
     * Output the log of output level [trace].
     * 
     * @param obj The contents to output the log of [trace].
     */
    @Override
    public void trace(Object obj) {
        trace("", obj);
    }

    /**
     * Output the log of output level [trace].
     * 
     * @param aMessageKEY The message key
     * @param obj The contents to output the log of [trace].
     */
    @Override
    public void trace(String aMessageKEY, Object obj) {
        if (obj != null) {
            trace(aMessageKEY, obj.toString());
        }
    }

    /**
     * Output the log of output level [trace].
     * 
     * @param msg The contents to output the log of [trace].
     */
    @Override
    public void trace(String msg) {
        trace(null, msg);
    }

    /**
     * Output the log of output level [trace].
     * 
     * @param aMessageKEY The message key
     * @param msg The contents to output the log of [trace].
     */
    @Override
    public void trace(String aMessageKEY, String msg) {
        if (ConfigCache.getByte("log_level") > 2) {
            print(aMessageKEY, msg);
        }
    }
}
