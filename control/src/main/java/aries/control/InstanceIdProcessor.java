/*
 * Manages the agent instance id on top of the base Configure and ConfigCache. While not connected,
 * getInstanceId first picks the id from inst_id_array at the base position, then reads inst_id.
 * saveInstanceId records a new id and, unless the agent is in batch mode or set to ignore the
 * config file, writes it into the agent config file. If that first write fails, a worker thread
 * retries every 3 seconds until it succeeds.
 */
package aries.control;

import aries.base.ProductConstants;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.AgentProperty;
import aries.control.nio.AgentProtocol;
import aries.util.ConfigUtil;
import aries.util.ConfigureUtils;
import aries.util.RUNCTR;

import java.security.AccessControlException;

public class InstanceIdProcessor {

    private static final InstanceIdProcessor instance = new InstanceIdProcessor();

    private static final aries.base.Configure baseConfigure = aries.base.Configure.getInstance();

    private InstanceIdProcessor() { }

    public static InstanceIdProcessor getInstance() {
        return instance;
    }

    public short getInstanceId() {
        setInstanceIdInArray();
        return ConfigCache.getShort("inst_id");
    }

    private void setInstanceIdInArray() {
        String[] instIdArray  = ConfigCache.getValues("inst_id_array");

        // There is nothing to pick when the array is empty, and while connected the current
        // inst_id is kept as is.
        if (instIdArray.length == 0 || AgentProtocol.isConnected()) {
            return;
        }

        // Precondition: the base position must index into inst_id_array.
        ConfigCache.put("inst_id", instIdArray[baseConfigure.getInstIdArrayPosition()]);
        ConfigCache.put("inst_id_array_position", baseConfigure.getInstIdArrayPosition());

        // seedValue need to be updated
        baseConfigure.setSeed();
    }

    public void useInstanceIdArray(short instanceId) {
        baseConfigure.useInstanceIdArray(instanceId);

        if (AgentProtocol.isConnected()) {
            // once connected, the first instance id of the array is used
            ConfigCache.put("inst_id_array_position", 0);
        }
    }

    public void saveInstanceId(short instanceId) {
        try {
            baseConfigure.updateInstanceId(instanceId);
            Logger.info("I001", "assign new instance id : " + ConfigCache.getShort("inst_id"));

            // Batch mode and the ignore-config flag both stop after the in-memory update, so the
            // file keeps its old inst_id.
            if (baseConfigure.isBatch()) {
                return;
            }

            if (AgentProtocol.isIgnoreAgentConfigFile()) {
                return;
            }

            // A failed first attempt hands off to the background retry, which logs the save
            // message itself on success; the message below covers only a direct success.
            boolean result = saveConfigWithValidate(instanceId);

            if (!result) {
                saveConfig(instanceId);
            }

            if (result) {
                saveInstanceMessage();
            }
        } catch (AccessControlException ace) {
            Logger.trace("D013", ace.getMessage());
        }
    }

    private void saveConfig(final short instanceId) {
        ControlModuleExecutors.WORKER_PROCESSOR.execute(
            () -> {
                boolean result = false;
                // The loop has no attempt limit. A config file whose server_address is missing
                // makes each attempt return false, so it retries every 3 seconds.
                while (!result) {
                    try {
                        result = saveConfigWithValidate(instanceId);
                        if (!result) {
                            RUNCTR.sleep(3000L);
                        }
                    } catch (AccessControlException ace) {
                        Logger.debug("D013", ace.getMessage());
                        Logger.debug("I001", "retry save agent config file after 3000ms");
                        RUNCTR.sleep(3000L);
                    }
                    // result becomes true only on a successful save, which also ends the loop, so
                    // the message is logged once.
                    if (result) {
                        saveInstanceMessage();
                    }
                }
            }
        );
    }

    private void saveInstanceMessage() {
        Logger.info("I001", "save instance id in agent config file");
        Logger.info("I001", "Instance ID : " + ConfigCache.getShort("inst_id"));
    }

    /**
     * Reads the config text and, only when configUtil.isNotNull reports server_address, replaces
     * inst_id and stores the text back. The result comes from storeConfigText, or is false
     * otherwise.
     */
    private boolean saveConfigWithValidate(short instanceId) {
        ConfigUtil configUtil = new ConfigUtil(
            ConfigureUtils.loadConfigText(
                AgentProperty.getInstance().getAgentConfig(),
                ProductConstants.ENV_CONFIG_NAME,
                ProductConstants.DEFAULT_CONFIG_FILE,
                ConfigCache.getValue("encoding")
            )
        );

        if (configUtil.isNotNull("server_address")) {
            configUtil.remove("inst_id");
            configUtil.update("inst_id", String.valueOf(instanceId));
            return ConfigureUtils.storeConfigText(
                AgentProperty.getInstance().getAgentConfig(),
                ProductConstants.ENV_CONFIG_NAME,
                ProductConstants.DEFAULT_CONFIG_FILE,
                configUtil.getFullString(),
                ConfigCache.getValue("encoding")
            );
        }
        return false;
    }

}
