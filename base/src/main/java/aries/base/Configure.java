/*
 * Loads the agent configuration into ConfigCache and applies it: first the main config file, or
 * only environment variables and system properties if that file is absent on the first load, then
 * the per-instance dot config file. One synchronized path serves both the first load and later
 * refreshes, and it records the file's modification time so that unchanged files are skipped. It
 * also derives the instance id, agent id, agent name and id-generator seed, and switches instances
 * through inst_id_array.
 */
package aries.base;

import aries.base.config.AgentBaseConfigDef;
import aries.base.config.AgentBaseConfigValueDef;
import aries.base.config.ConfigCache;
import aries.base.jdk.ProfileSQLGateway;
import aries.base.log.Logger;
import aries.base.log.LoggerHandler;
import aries.base.log.LoggerImpl;
import aries.base.util.AgentProperty;
import aries.base.util.BaseConfigureUtils;
import aries.core.SystemOidFactory;
import aries.enums.DateTimeFormatList;
import aries.util.DateConvertor;
import aries.util.FileUtil;
import aries.util.HashUtil;
import aries.util.IdGen;
import aries.util.SimpleProperties;
import aries.util.SystemEnv;
import aries.util.SystemProperty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.Enumeration;

/**
 * This class reads the agent configuration file and applies its settings.
 */
public class Configure {

    /**
     * Set at construction, so a trigger within 3 seconds of creating the singleton is ignored.
     */
    private long lastExec = System.currentTimeMillis();
    private long lastLoadTime;
    /**
     * False until the first logger initialization; it is passed to the ConfigCache loads and
     * decides whether initLogger builds a new logger or reopens the existing one.
     */
    private boolean initialOnlyOnce = false;

    private Configure() {
    }

    private static class SingletonHelper{
        private static final Configure INSTANCE = new Configure();
    }

    public static Configure getInstance(){
        return Configure.SingletonHelper.INSTANCE;
    }

    /**
     * Re-read Trigger
     */
    public void trigger() {
        long now = System.currentTimeMillis();
        // Throttles refreshes to at most one per 3000 ms; calls inside that window return without
        // touching the file.
        if (now < lastExec + 3000L) {
            return;
        }
        lastExec = now;
        loadForConfigFile(true);
    }

    /**
     * Get config file.
     *
     * @return config file, or null when not set or unchanged on refresh
     */
    private File getConfigFileOrNull(boolean isRefresh) {
        String fileName = BaseConfigureUtils.getConfigFileName();
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        // On a refresh, returns null while the modification time equals the one recorded at the
        // last load, so an unchanged file is not re-read.
        if (isRefresh && file.lastModified() == lastLoadTime) {
            return null;
        }
        return file;
    }

    /**
     * Load agent configuration.
     */
    void loadConfig() {
        // Stops on failure, e.g. when the file exists but cannot be opened, which also disables
        // the agent.
        if (!loadForConfigFile(false)) {
            return;
        }
        if( ConfigCache.getBoolean("enable_jboss_modules_system_pkgs")) {
            JavaVersion.setJbossModulesSystemPkgs(",aries");
        }
        // When enable_lena is set and the agent.conf property is non-empty, the agent is disabled
        // and the dot config file is not read.
        if (this.enableLena()) {
            JavaAgent.setEnable(false);
            return;
        }
        try {
            loadForDotConfigFile();
        } catch (IOException ioException) {
            Logger.info(MessageId.I001, ioException);
        }
    }

    private boolean enableLena() {
        if(ConfigCache.getBoolean("enable_lena")) {
            String value = SystemProperty.getProperty("agent.conf");
            return value.isEmpty() ? false : true;
        }
        return false;
    }

    /**
     * Get the inst_id_array_position value.
     *
     * @return position
     */
    public int getInstIdArrayPosition() {
        String[] instIdArray = ConfigCache.getValues("inst_id_array");
        int instIdArrayPosition = ConfigCache.getInt("inst_id_array_position");
        // Clamps the position so that negative values and values past the array end both give 0,
        // e.g. with three ids a position of 5 or -1 yields 0.
        int position = (instIdArrayPosition > -1) ? instIdArrayPosition : 0;
        if (position >= instIdArray.length) {
            position = 0;
        }
        return position;
    }

    /**
     * Set the inst_id by inst_id_array and inst_id_array_position.
     */
    private void setInstanceIdInArray() {
        String[] instIdArray = ConfigCache.getValues("inst_id_array");
        if (instIdArray.length == 0) {
            return;
        }
        // Writes the clamped position back, so a stale out-of-range value in the cache is reset to
        // 0.
        ConfigCache.put("inst_id", instIdArray[getInstIdArrayPosition()]);
        ConfigCache.put("inst_id_array_position", getInstIdArrayPosition());
    }

    /**
     * Read entire settings.
     *
     * @return true:Success, false:failure
     */
    private synchronized boolean loadForConfigFile(boolean isRefresh) {
        try {
            File file = getConfigFileOrNull(isRefresh);
            if (null != file && file.exists()) { // Skip when file does not exist
                Logger.info(MessageId.I001, String.format("Agent config file loading = %s (%s)"
                    , file.getAbsolutePath(), DateConvertor.getDateFormat(file.lastModified(), DateTimeFormatList.YYYY_MM_DD_HH_MM_SS)));
                // Recorded before parsing, so a later refresh skips this version of the file even
                // if parsing fails.
                lastLoadTime = file.lastModified();
                return loadForConfigFile(file);
            } else if (!isRefresh) {
                return loadForSystem(isRefresh);
            }
        } catch (java.security.AccessControlException accessControlException) {
            Logger.trace(MessageId.D013, accessControlException.getMessage());
        } catch (Exception exception) {
            Logger.info(MessageId.I001, exception);
        }
        return false;
    }

    /**
     * Read from config file.
     *
     * @param file file
     * @return true:Success, false:failure
     */
    private boolean loadForConfigFile(File file) {
        try (InputStream inputStream = new FileInputStream(file)) {
            SimpleProperties configProperties = new SimpleProperties();
            configProperties.load(new BufferedInputStream(inputStream));
            // The file properties must be stored first; environment variables and system
            // properties are loaded next, then the combined values are applied and the cache is
            // initialized.
            ConfigCache.storeConfigProperties(configProperties);

            // load other data.
            SystemEnv.setSystemEnvironment();
            SystemProperty.setSystemProperties();
            applyForConfigFile(ConfigCache.getConfigFile());
            ConfigCache.initialize();
        } catch (java.io.FileNotFoundException fileNotFoundException) {
            // FileInputStream also throws this for an existing file that cannot be opened; the
            // agent is then disabled and the load reports failure.
            ConfigCache.put("enable", false);
            JavaAgent.setEnable(false);
            Logger.info(MessageId.I024, fileNotFoundException.getMessage());
            Logger.info(MessageId.I024, "please check config file or option setting.");
            return false;
        } catch (IOException ioException) {
            // Other read errors are only logged, and the method still returns true.
            Logger.info(MessageId.I001, ioException);
        }
        return true;
    }

    /**
     * Load parameters and setting.
     *
     * @param isRefresh refresh flag
     * @return true:Success, false:failure
     */
    private boolean loadForSystem(boolean isRefresh) {
        // Fetch OS environment variable and system property.
        SystemEnv.setSystemEnvironment();

        SystemProperty.setSystemProperties();
        applyForConfigFile(ConfigCache.getConfigFile());
        ConfigCache.initialize(isRefresh);
        // The synchronized loader calls this only with isRefresh false, and in that case it
        // returns true.
        return isRefresh ? false : true;
    }

    /**
     * Read all settings.
     *
     * @throws java.io.IOException in case of an I/O error
     */
    private void loadForDotConfigFile() throws IOException {
        File file = AgentProperty.getInstance().getDotConfigFileOrNull();
        if (null == file) {
            return;
        }
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            SimpleProperties properties = new SimpleProperties();
            // The encoding is read from the main config, so the main file must already be loaded.
            properties.load(bufferedInputStream, ConfigCache.getValue("encoding"));
            ConfigCache.storeDotConfigProperties(properties);
            // The raw properties are stored before loadCacheForDotConfig reads them back through
            // getDotConfigFile, and the results are applied last.
            ConfigCache.loadCacheForDotConfig(ConfigCache.getDotConfigFile(), AgentBaseConfigDef.names, null, AgentBaseConfigValueDef.names, false, false);
            applyForDotConfigFile();
        } catch (java.security.AccessControlException accessControlException) {
            Logger.trace(MessageId.D013, accessControlException.getMessage());
        } catch (Exception exception) {
            Logger.info(MessageId.I001, exception);
        }
    }

    /**
     * Set values and for setting.
     *
     * @param properties Properties
     */
    private void applyForConfigFile(SimpleProperties properties) {
        // The steps run in a fixed order: cache values first, then inst_id from the array and
        // restored values, then the enable flag and validation, then agent_id and agent_name,
        // which read inst_id, and the logger last.
        ConfigCache.loadCacheForConfigFile(properties, AgentBaseConfigDef.names, AgentBaseConfigValueDef.names, false, initialOnlyOnce);
        setInstanceIdInArray();
        restoreBeforeConfigStatus();
        JavaAgent.setEnable(ConfigCache.getBoolean("enable"));
        validate();
        setAgentInfo();

        PlatformObjectCounter.applyConfigValue();
        initLogger();
    }

    /**
     * set agent_id and agent_name.
     */
    private void setAgentInfo() {
        ConfigCache.put("agent_id", createAgentId());
        ConfigCache.put("agent_name", createAgentName());
    }

    /**
     * Restore state before reading settings file.
     * If the definition information disappears from the settings file during the secondary loading, the definition information is restored.
     */
    private void restoreBeforeConfigStatus() {
        SimpleProperties restoreProperties = new SimpleProperties();
        // Compares the keys of the previously loaded file with the current one: a known key that
        // was present before but is now absent from both the current and the embedded config is
        // reset to its value in AgentBaseConfigValueDef, so deleting a line before a refresh
        // reverts that setting.
        Enumeration<?> enumeration = ConfigCache.getBeforeConfigFile().keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (!ConfigCache.containsKeyFromConfigFile(key) && !ConfigCache.getEmbeddedConfigFile().containsKey(key)
                && AgentBaseConfigDef.names.hasName(key)) { // restore target
                restoreProperties.put(key, AgentBaseConfigValueDef.names.getName(key));
            }
        }
        ConfigCache.loadCacheForConfigFile(restoreProperties, AgentBaseConfigDef.names, AgentBaseConfigValueDef.names, true, initialOnlyOnce);
    }

    /**
     * check whether instance ID is correct
     */
    private void validate() {
        // domain_id is checked every time; inst_id is also skipped when inst_id_array is set.
        validate("domain_id", ConfigCache.getShort("domain_id"));

        // check instance id only no instance id source text exists
        if ("".equals(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT) && !useInstanceIdArray()) {
            validate("inst_id", ConfigCache.getShort("inst_id"));
        }
        validateInstanceId();
    }

    /**
     * check inst_id_array and inst_id not use together
     */
    private void validateInstanceId() {
        // Only warns; the inst_id taken from the array has already been written by
        // setInstanceIdInArray.
        if (useInstanceIdArray() && ConfigCache.getConfigFile().get("inst_id") != null) {
            Logger.info(MessageId.I009, "please check inst_id_array, inst_id option in config file.");
            Logger.info(MessageId.I009, "both options can not be used together.");
        }
    }

    /**
     * Reflect the load results.
     */
    void applyForDotConfigFile() {
        if (!ConfigCache.getBoolean("enable")) {
            // With the agent disabled, the data-source hook is off whatever
            // enable_datasource_trace says.
            ProfileSQLGateway.setDataSourceHook(false);
        } else {
            ProfileSQLGateway.setDataSourceHook(ConfigCache.getBoolean("enable_datasource_trace"));
        }
        ensureDirectoryOrFile();
    }

    /**
     * Make sure a file or directory exists.
     */
    private void ensureDirectoryOrFile() {
        FileUtil.ensureDirectoryExist(ConfigCache.getValue("config_dir"));
        FileUtil.ensureDirectoryExist(ConfigCache.getValue("log_dir"));
        FileUtil.ensureDirectoryExist(ConfigCache.getValue("service_dump_dir"));
        FileUtil.ensureDirectoryExist(BaseConfigureUtils.getUpgradePath());
    }

    /**
     * Batch decision.
     *
     * @return true:batch, false:other
     */
    public boolean isBatch() {
        // Not a pure query: a non-empty instance-id source text also opens the log file before the
        // method returns true.
        if (!"".equals(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT)) {
            initLogFile();
            return true;
        }
        return false;
    }

    /**
     * Initialize log file.
     */
    private void initLogFile() {
        Logger.open(true);
    }

    /**
     * Whether to use inst_id_array
     *
     * @return whether to use inst_id_array
     */
    private boolean useInstanceIdArray() {
        return ConfigCache.getValues("inst_id_array").length > 0;
    }

    /**
     * use inst_id_array to get the inst_id.
     * 
     * @param instanceId new current instance Id
     */
    public void useInstanceIdArray(short instanceId) {
        if (useInstanceIdArray()) {
            // Advances the position, which getInstIdArrayPosition wraps, e.g. with two ids
            // position 1 becomes 2 and reads back as 0. The inst_id stored is the argument, not
            // the array entry at the new position.
            ConfigCache.put("inst_id_array_position", getInstIdArrayPosition() + 1);
            updateInstanceId(instanceId);
            initLogFile();
        }
    }

    public void updateInstanceId(short instanceId) {
        // inst_id must be stored first because createAgentId and createAgentName read it, and
        // setSeed then reads the new agent_id.
        ConfigCache.put("inst_id", instanceId);
        ConfigCache.put("agent_id", createAgentId());
        ConfigCache.put("agent_name", createAgentName());
        setSeed();
        AgentProperty.getInstance().setDotConfigFileName();
    }

    /**
     * set new seed for kind of OID.
     */
    public void setSeed() {
        try {
            // XORs a UUID-derived long with the hash of the decimal agent_id string; a failure is
            // logged and the previous seed stays in place.
            long seed = IdGen.getLongFromUUID() ^ HashUtil.hash(String.valueOf(ConfigCache.getInt("agent_id")));
            IdGen.setSeed(seed);
            Logger.info(MessageId.I001, "new seed for id generator : " + seed);
        } catch (Exception e) {
            Logger.info(MessageId.I001, e);
        }
    }

    private int createAgentId() {
        return SystemOidFactory.createInstanceOid(ConfigCache.getShort("inst_id")).getOid();
    }

    private String createAgentName() {
        // Domain id, a colon, then the source text if it is non-empty, otherwise inst_id, e.g.
        // domain_id 1 and inst_id 2 give "1:2".
        return ConfigCache.getValue("domain_id") + ":" + (!"".equals(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT) ? AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT : ConfigCache.getValue("inst_id"));
    }

    private void initLogger() {
        // The first call builds and installs a new logger; later calls, from refreshes, only
        // reopen the existing one with false.
        if (!initialOnlyOnce) {
            Logger.set(new LoggerImpl(new LoggerHandler()).open(true));
            initialOnlyOnce = true;
            return;
        }
        Logger.open(false);
    }

    /**
     * check inst_id, domain_id
     */
    private void validate(String key, short value) {
        // Values below 1 are only logged, not rejected; the upper bound of 32767 is the maximum
        // value of a short.
        if (value < 1) {
            Logger.info(MessageId.I009, "please check " + key + "  : " + value);
            Logger.info(MessageId.I009, key + " value of 1 to 32767 can be used.");
        }
    }
}
