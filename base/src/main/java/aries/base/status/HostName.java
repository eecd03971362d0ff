/*
 * Resolves the host name reported for this process, with an application-server instance name
 * appended when one is found. getHostName prefers a configured value. Otherwise it looks up the
 * local host name on a single worker thread with a three-second limit, and falls back to the
 * HOSTNAME environment variable when that lookup gives "localhost". It then asks
 * InstanceIdentifierFinder for the suffix.
 */
package aries.base.status;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.AgentThreadFactory;

import java.net.InetAddress;
import java.security.AccessControlException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HostName {

    /**
     * One worker thread is shared by all lookups, so a lookup still running after a timeout keeps
     * it busy and later lookups queue behind it.
     */
    private static final ExecutorService HOSTNAME_PROCESSOR =
            Executors.newSingleThreadExecutor(AgentThreadFactory.createFactory("FindHostNameProcessor", Thread.MAX_PRIORITY));

    private HostName() {
    }

    private static class SingletonHelper {
        private static final HostName INSTANCE = new HostName();
    }

    public static HostName getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private FutureTask<String> createHostNameFuture() {
        return new FutureTask<>(() -> {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception exception) {
                Logger.debug("I001", exception);
                return "";
            }
        });
    }

    public String getHostName() {
        String hostName = null;
        try {
            // A non-empty configured hostname is returned as is, without the instance suffix that
            // the other paths add.
            hostName = ConfigCache.getValue("hostname");
            if (hostName != null && !hostName.isEmpty()) {
                return hostName;
            }

            FutureTask<String> future = createHostNameFuture();
            HOSTNAME_PROCESSOR.submit(future);
            hostName = future.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException timeoutException) {
            Logger.info("I001", timeoutException.getMessage() + " search for hostname failed because timeout(3 sec).");
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }

        try {
            if ("localhost".equals(hostName)) {
                String envName = findEnvOrNull("HOSTNAME");
                if (envName != null) {
                    return attachWasIdentifierToHostName(envName);
                }
            }

            return attachWasIdentifierToHostName(hostName);
        } catch (Exception exception) {
            Logger.debug("I001", exception);
            return "";
        }
    }

    /**
     * Appends the instance name in parentheses: "app01" with instance "node1" gives
     * "app01(node1)". A null host becomes "" first, giving "(node1)". Without an instance name the
     * input is returned unchanged, null included.
     */
    private String attachWasIdentifierToHostName(String hostName) {
        String vendorEnv = InstanceIdentifierFinder.getInstanceNameOrNull();
        if (vendorEnv == null) {
            return hostName;
        }

        if (hostName == null) {
            hostName = "";
        }

        hostName = hostName + "(" + vendorEnv + ")";
        return hostName;
    }

    /**
     * Upper case is tried before lower case; a security-manager denial is logged and yields null.
     */
    private String findEnvOrNull(String name) {
        String hostName = null;

        try {
            hostName = System.getenv(name.toUpperCase());
            if (hostName != null) {
                return hostName;
            }
            return System.getenv(name.toLowerCase());
        } catch (AccessControlException accessControlException) {
            Logger.debug("D013", accessControlException.getMessage());
        }

        return hostName;
    }
}
