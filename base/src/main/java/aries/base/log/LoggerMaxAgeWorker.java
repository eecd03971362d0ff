/*
 * Deletes old log files from a given set of paths, keeping recent dates and sparing
 * instrumentation logs. run first fills the set of kept date strings, then walks the paths. Each
 * file survives if its name contains "instrument" or starts with the prefix, "_" and a kept date;
 * every other file is deleted. A SecurityException silently ends the pass, and any other exception
 * is logged; either way the remaining paths are left untouched.
 */
package aries.base.log;

import aries.util.DateUtils;
import aries.util.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class LoggerMaxAgeWorker implements Runnable {
    /**
     * Used only as a set of kept date strings; the values are always null.
     */
    private final Map<String, String> betweenDateMap = new HashMap<String, String>();

    private final String              prefix;
    private final short               maxAge;
    private final Path[]              paths;

    public LoggerMaxAgeWorker(String prefix, short maxAge, Path[] paths) {
        this.prefix = prefix;
        this.maxAge = maxAge;
        this.paths = paths;
    }

    @Override
    public void run() {
        try {
            init();
            remove(paths);
        } catch (SecurityException ignore) {
        } catch (Exception ex) {
            Logger.info("I001", ex);
        }
    }

    /**
     * Always keeps the current date, so even a maxAge of 0 or below keeps today's files. For
     * maxAge 3, it adds the dates from offsets 0, 1 and 2; offset 0 repeats the current date as a
     * duplicate key.
     */
    private void init() {
        betweenDateMap.put(DateUtils.getCurrentDate(), null);
        for (int each = 0; each < maxAge; each++) {
            betweenDateMap.put(DateUtils.yyyyMMdd(DateUtils.beforeDate(DateUtils.getCurrentDate(), each).getTime()), null);
        }
    }

    private void remove(Path[] paths) {
        for (Path path : paths) {
            File file = path.toFile();
            if (exclude(file.getName())) {
                continue;
            }
            if (betweenDate(file.getName())) {
                continue;
            }
            FileUtil.delete(file);
        }
    }

    private boolean exclude(String fileName) {
        if (fileName.contains("instrument")) {
            return true;
        }
        return false;
    }

    private boolean betweenDate(String fileName) {
        for (String date : betweenDateMap.keySet()) {
            // Matching is by name prefix, so the date must follow the prefix and "_" directly.
            if (fileName.startsWith(prefix + "_" + date)) {
                return true;
            }
        }
        return false;
    }

}
