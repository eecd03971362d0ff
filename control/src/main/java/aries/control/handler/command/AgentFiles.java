/*
 * Serves log and configuration file requests: listing log files, reading whole or partial logs,
 * deleting logs, and listing and reading configuration files. Each request arrives as a serialized
 * map, and each response is a serialized TABLE, TLIST, TMAP, BOOL or length-prefixed bytes.
 * Requested file names pass through getFileNameOrPath first. An agent log name must resolve inside
 * the configured log_dir, and a user log path must match one that the logger currently reports.
 * Whole-file reads are capped at the last 10 MB of the file.
 */
package aries.control.handler.command;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.log.LoggerHandler;
import aries.base.util.AgentProperty;
import aries.base.util.BaseConfigureUtils;
import aries.core.field.AgentLogInfoFields;
import aries.lang.BOOL;
import aries.lang.BYTE;
import aries.lang.LONG;
import aries.lang.LONG_BYTES;
import aries.lang.TABLE;
import aries.lang.TINY_STRING;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.util.Assertion;
import aries.util.FileUtil;
import aries.util.StrictMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class AgentFiles {

    /**
     * The handler supplies both the user log paths and the agent log paths; it is also used to
     * check user log requests.
     */
    private final LoggerHandler loggerHandler;

    public AgentFiles() {
        loggerHandler = new LoggerHandler();
    }

    public byte[] getLogsFiles() {
        TABLE table = TypeConverter.toTABLE(AgentLogInfoFields.names);

        try {
            // If listing user logs throws, agent logs are not listed either, because both calls
            // share one try block.
            Path[] userLogPaths = loggerHandler.getUserLogPaths();
            set(table, userLogPaths, (byte) 0);
            Path[] logPaths = loggerHandler.getLogPaths();
            set(table, logPaths, (byte) 1);
        } catch (Exception e) {
            Logger.info("I001", e);
        }

        return table.toBytes();
    }

    /**
     * Column 4 marks where a row came from: 0 for a user log, 1 for an agent log.
     */
    private void set(TABLE table, Path[] paths, byte agentLog) {
        Arrays.stream(paths).map(Path::toFile).forEach(file -> {
            int rowIndex = table.addRow();
            table.set(rowIndex, 0, new TINY_STRING(file.getAbsolutePath()));
            table.set(rowIndex, 1, new TINY_STRING(file.getName()));
            table.set(rowIndex, 2, new LONG(file.lastModified()));
            table.set(rowIndex, 3, new LONG(file.length()));
            table.set(rowIndex, 4, new BYTE(agentLog));
        });
    }

    public byte[] getLogByFileName(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);

        try {
            // The flag is always true here, so only files inside log_dir can be read through this
            // call.
            return readFile(new File(getFileNameOrPath(tmap, true)));
        } catch (Exception e) {
            Logger.info("I001", e);
            return new byte[0];
        }
    }

    /**
     * Unlike the other readers, nothing is caught here. A missing key, a direction other than
     * forward or backward, or a rejected path fails the whole call.
     */
    public byte[] getPartialLogByFileName(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        String direction = StrictMap.getString(tmap, "direction");
        Assertion.check(direction.equals("forward") || direction.equals("backward"));
        long chunkSize = StrictMap.getLong(tmap, "size");
        long offset = StrictMap.getLong(tmap, "offset");
        boolean isJenniferLog = StrictMap.getBoolean(tmap, "isJenniferLog");

        String fileNameOrPath = getFileNameOrPath(tmap, isJenniferLog);
        FileReader tail = new FileReader(fileNameOrPath);
        // The result carries the bytes read plus the start and end offsets of the chunk, which the
        // caller can use to request the next chunk.
        FileReader.Triple<byte[], Long, Long> read = tail.read(offset, chunkSize, direction);

        TMAP response = new TMAP();
        response.put("startOffset", new LONG(read.getSecond()));
        response.put("endOffset", new LONG(read.getThird()));
        response.put("data", new LONG_BYTES(read.getFirst()));

        return response.toBytes();
    }

    private String getFileNameOrPath(TMAP tmap, boolean isJenniferLog) {
        if (isJenniferLog) {
            String fileName = StrictMap.getString(tmap, "fileName");
            Path dir = Paths.get(ConfigCache.getValue("log_dir")).toAbsolutePath().normalize();
            // Both sides are normalized before the prefix check, so a name such as ../conf/x
            // resolves outside dir and is rejected. Note that the returned path is built from the
            // raw name, not the normalized one.
            if (!dir.resolve(fileName).normalize().startsWith(dir)) {
                throw new IllegalArgumentException("log file outside log directory: " + fileName);
            }
            return ConfigCache.getValue("log_dir") + File.separator + fileName;
        } else {
            String path = StrictMap.getString(tmap, "fileName");
            try {
                String absolutePath = new File(path).getAbsolutePath();
                for (Path userLogPath : loggerHandler.getUserLogPaths()) {
                    // Only an exact absolute-path match against a currently listed user log is
                    // accepted. If listing the user logs throws, the error is logged and the
                    // request is rejected below.
                    if (userLogPath.toFile().getAbsolutePath().equals(absolutePath)) {
                        return path;
                    }
                }
            } catch (Exception e) {
                Logger.info("I001", e);
            }
            throw new IllegalArgumentException("not a listed user log file: " + path);
        }
    }

    public byte[] removeLogByFileName(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        try {
            // Deletion is limited to files inside log_dir, because the flag is true; any
            // exception, including a rejected path, yields false.
            return new BOOL(FileUtil.delete(getFileNameOrPath(tmap, true))).toBytes();
        } catch (Exception e) {
            Logger.info("I001", e);
            return new BOOL(false).toBytes();
        }
    }

    public byte[] getConfigFiles() {
        TLIST list = new TLIST();
        try {
            // At most two entries are added, the main configuration file and the dot configuration
            // file; addConfig skips either one if it is null or does not exist.
            addConfig(list, getConfigFilesOrNull());
            addConfig(list, AgentProperty.getInstance().getDotConfigFileOrNull());
        } catch (Exception e) {
            Logger.info("I001", e);
        }
        return list.toBytes();
    }

    private void addConfig(TLIST list, File file) {
        if (file == null || !file.exists()) {
            return;
        }

        TMAP map = new TMAP();
        map.put("path", new TINY_STRING(file.getAbsolutePath()));
        map.put("name", new TINY_STRING(file.getName()));
        map.put("lastModified", new LONG(file.lastModified()));
        map.put("length", new LONG(file.length()));
        list.add(map);
    }

    public File getConfigFilesOrNull() {
        File f = new File(BaseConfigureUtils.getConfigFileName());
        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    public byte[] getConfigByFileName(byte[] request) {
        TMAP tmap = (TMAP) TypeUtil.next(request, 0);
        String fileName = StrictMap.getString(tmap, "fileName");

        try {
            File configFile = getConfigFilesOrNull();
            if (configFile != null) {
                if (configFile.exists()) {
                    // Only the bare file name is compared, so a client can fetch just these two
                    // known files and never an arbitrary path. If both have the same name, the
                    // main configuration file wins.
                    if (configFile.getName().equals(fileName)) {
                        return readFile(configFile);
                    }
                }
            }

            File dotFile = AgentProperty.getInstance().getDotConfigFileOrNull();
            if (dotFile != null) {
                if (dotFile.exists()) {
                    if (dotFile.getName().equals(fileName)) {
                        return readFile(dotFile);
                    }
                }
            }
        } catch (Exception e) {
            Logger.info("I001", e);
        }

        return new byte[0];
    }

    private byte[] readFile(File file) throws IOException {
        // Reads at most the last 10 MB of the file; a null result becomes an empty array.
        byte[] contentsOrNull = FileUtil.readFromEndOfFileByLimitedMegaByte(file, 10);
        if (contentsOrNull == null) {
            return new byte[0];
        } else {
            return new LONG_BYTES(contentsOrNull).toBytes();
        }
    }
}
