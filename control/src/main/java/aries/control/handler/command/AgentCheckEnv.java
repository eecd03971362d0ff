/*
 * Builds a three-column table of name, source tag and value from JVM system properties, process
 * environment variables and the process working directory, then serializes it. Rows are appended
 * in that order, each group tagged "java", "system" or "etc" in column 1. If an
 * AccessControlException is raised, the rows added so far are kept, the remaining groups are
 * skipped, and the partial table is still returned.
 */
package aries.control.handler.command;

import aries.base.log.Logger;
import aries.core.field.EnvFields;
import aries.lang.TABLE;
import aries.lang.TINY_STRING;
import aries.lang.util.TypeConverter;

import java.io.File;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Map;

public class AgentCheckEnv {

    /**
     * The table columns come from EnvFields.names; each helper appends rows as column 0 key,
     * column 1 source tag, column 2 value.
     */
    public byte[] getAllEnv() {
        TABLE table = TypeConverter.toTABLE(EnvFields.names);

        // One try block covers all three helpers, so a security denial in system properties also
        // skips environment variables and the directory row.
        try {
            addSystemProperties(table);
            addSystemEnv(table);
            addEtc(table);
        } catch (AccessControlException ignored) {
            Logger.trace("D013", ignored.getMessage());
        }

        return table.toBytes();
    }

    @SuppressWarnings("rawtypes")
    private void addSystemProperties(TABLE table) {
        // Keys are cast to String, and each value is looked up again through System.getProperty.
        Enumeration en = System.getProperties().keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            int rowIndex = table.addRow();
            table.set(rowIndex, 0, new TINY_STRING(key));
            table.set(rowIndex, 1, new TINY_STRING("java"));
            table.set(rowIndex, 2, TypeConverter.toSTRING(System.getProperty(key)));
        }
    }

    private void addSystemEnv(TABLE table) {
        Map<String, String> map = System.getenv();
        // Iterates the key set and looks each value up in the same map, so every variable gets one
        // row.
        map.keySet().forEach(key -> {
            int rowIndex = table.addRow();
            table.set(rowIndex, 0, new TINY_STRING(key));
            table.set(rowIndex, 1, new TINY_STRING("system"));
            table.set(rowIndex, 2, TypeConverter.toSTRING(map.get(key)));
        });
    }

    private void addEtc(TABLE table) {
        // The absolute path of a relative file name is the working directory plus a separator and
        // that name. Cutting at the last separator leaves the directory: with a working directory
        // of /opt/app, the path /opt/app/x.jennifer is cut back to /opt/app.
        String currentDir = new File("x.jennifer").getAbsolutePath();
        int x = currentDir.lastIndexOf(File.separator);
        if (x > -1) {
            currentDir = currentDir.substring(0, x);
        } else {
            // Used only if no separator is found: the name itself is cut off the end, leaving
            // whatever came before it.
            x = currentDir.lastIndexOf("x.jennifer");
            if (x > -1) {
                currentDir = currentDir.substring(0, x);
            }
        }

        int rowIndex = table.addRow();
        table.set(rowIndex, 0, new TINY_STRING("process.current.directory"));
        table.set(rowIndex, 1, new TINY_STRING("etc"));
        table.set(rowIndex, 2, TypeConverter.toSTRING(currentDir));
    }
}
