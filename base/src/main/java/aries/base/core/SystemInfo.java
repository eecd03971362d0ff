package aries.base.core;

import aries.base.MessageId;
import aries.base.log.Logger;
import aries.util.JMXManagementFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.RuntimeMXBean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facts about the process and its container.
 */
public class SystemInfo {

    private static final String CGROUP = "/proc/self/cgroup";
    private static final String MOUNT_INFO = "/proc/self/mountinfo";

    /** the 64-hex id of a docker/containerd/cri-o container, in a cgroup path */
    private static final Pattern CONTAINER_ID = Pattern.compile("([0-9a-f]{64})");
    /** docker: the container's own files, e.g. /var/lib/docker/containers/[id]/hostname */
    private static final Pattern CONTAINER_ID_IN_MOUNT = Pattern.compile("/containers/([0-9a-f]{64})/");
    /** kubernetes mounts /var/lib/kubelet/pods/[pod uid]/containers/[container name]/... as /dev/termination-log */
    private static final Pattern POD_CONTAINER = Pattern.compile("/pods/([0-9a-fA-F-]{36})/containers/([^/\\s]+)/");

    private SystemInfo() {
    }

    /**
     * @return the process id, or -1 if it is not known
     */
    public static long getProcessPID() {
        RuntimeMXBean runtime = JMXManagementFactory.getRuntimeMXBeanOrNull();
        if (runtime == null) {
            return -1;
        }
        String name = runtime.getName();
        int at = name.indexOf('@');
        try {
            return Long.parseLong(at < 0 ? name : name.substring(0, at));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the id of the container the process runs in, or null outside a container
     */
    public static String getContainerIdOrNull() {
        String[] found = find(CGROUP, CONTAINER_ID);
        if (found == null) {
            found = find(MOUNT_INFO, CONTAINER_ID_IN_MOUNT);
        }
        return found == null ? null : found[0];
    }

    /**
     * @return {pod uid, container name} in a kubernetes pod, else null
     */
    public static String[] getPodUidContainerNameOrNull() {
        return find(MOUNT_INFO, POD_CONTAINER);
    }

    /**
     * @return the groups of the first match in the lines of the file, or null
     */
    private static String[] find(String fileName, Pattern pattern) {
        File file = new File(fileName);
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String[] groups = new String[matcher.groupCount()];
                    for (int i = 0; i < groups.length; i++) {
                        groups[i] = matcher.group(i + 1);
                    }
                    return groups;
                }
            }
        } catch (IOException | SecurityException e) {
            Logger.debug(MessageId.I001, e);
        }
        return null;
    }
}
