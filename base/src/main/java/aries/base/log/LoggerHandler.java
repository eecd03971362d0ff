package aries.base.log;

import aries.base.config.ConfigCache;
import aries.base.util.BaseConfigureUtils;
import aries.base.util.BaseModuleExecutors;
import aries.util.StringUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's log files: lists them, and removes the rotated ones older than log_max_age days.
 */
public class LoggerHandler {
    private static final String AGENT_LOG_PREFIX = "agent";

    private static final String LOG_EXTENSION = ".log";

    /**
     * @return the agent's own log files (agent_*.log) in the log directory.
     */
    public Path[] getLogPaths() {
        return list(AGENT_LOG_PREFIX + "_");
    }

    /**
     * @return the log files named after log_file, if it is set.
     */
    public Path[] getUserLogPaths() {
        String logFile = ConfigCache.getValue("log_file");
        if (!StringUtils.isNotNone(logFile)) {
            return new Path[0];
        }
        return list(logFile);
    }

    /**
     * Remove, in the background, the rotated log files older than maxAge days; 0 or less keeps them all.
     *
     * @param maxAge days to keep
     */
    public void handleMaxAge(short maxAge) {
        if (maxAge <= 0) {
            return;
        }
        BaseModuleExecutors.LOGGER_HANDLER_PROCESSOR.execute(new LoggerMaxAgeWorker(AGENT_LOG_PREFIX, maxAge, getLogPaths()));
        String logFile = ConfigCache.getValue("log_file");
        if (StringUtils.isNotNone(logFile)) {
            BaseModuleExecutors.LOGGER_HANDLER_PROCESSOR.execute(new LoggerMaxAgeWorker(logFile, maxAge, getUserLogPaths()));
        }
    }

    private Path[] list(String prefix) {
        File[] files = new File(getLogDir()).listFiles();
        List<Path> paths = new ArrayList<Path>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith(prefix) && file.getName().endsWith(LOG_EXTENSION)) {
                    paths.add(file.toPath());
                }
            }
        }
        return paths.toArray(new Path[0]);
    }

    private String getLogDir() {
        String agentPath = BaseConfigureUtils.getAgentPath();
        if (agentPath.endsWith(File.separator)) {
            agentPath = agentPath.substring(0, agentPath.length() - 1);
        }
        return ConfigCache.getValue("log_dir").replace("{agent_home}", agentPath);
    }
}
