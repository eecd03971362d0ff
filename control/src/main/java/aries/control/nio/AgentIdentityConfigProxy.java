/*
 * Gives the agent's network code static, class-synchronized access to the identity and server
 * settings in ConfigCache, and to the instance id held by the shared InstanceIdProcessor.
 */
package aries.control.nio;

import aries.base.config.ConfigCache;
import aries.control.InstanceIdProcessor;
import aries.util.Assertion;

public class AgentIdentityConfigProxy {
    private final static InstanceIdProcessor INSTANCE_ID_PROCESSOR = InstanceIdProcessor.getInstance();


    public static boolean isLoaded() {
        return ConfigCache.isInitialize();
    }

    public static synchronized String getAddress() {
        return ConfigCache.getValue("server_address");
    }

    public static synchronized int getPort() {
        return ConfigCache.getInt("server_port");
    }

    static synchronized short getDomainId() {
        Assertion.check(isLoaded());
        return ConfigCache.getShort("domain_id");
    }

    static synchronized short getInstanceIdOrN1() {
        return INSTANCE_ID_PROCESSOR.getInstanceId();
    }

    /**
     * Equal ids mean the server accepted the requested id, so only useInstanceIdArray is told
     * about it. Otherwise the assigned id is put under inst_id, and a new thread saves whatever
     * getInstanceIdOrN1 returns at that point, so the caller does not wait for the save.
     */
    static synchronized void updateInstanceIdIfNeed(short requestInstanceIdOrN1, short assignedInstanceId) {
        if (requestInstanceIdOrN1 == assignedInstanceId) {
            useInstanceIdArray(assignedInstanceId);
        } else {
            ConfigCache.put("inst_id", assignedInstanceId);
            new Thread(() -> {
                INSTANCE_ID_PROCESSOR.saveInstanceId(getInstanceIdOrN1());
            }).start();
        }
    }

    private static void useInstanceIdArray(short assignedInstanceId) {
        INSTANCE_ID_PROCESSOR.useInstanceIdArray(assignedInstanceId);
    }
}
