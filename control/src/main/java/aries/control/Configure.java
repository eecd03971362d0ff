/*
 * Loads and reapplies the agent configuration as a singleton. reload(false) is the full pass: it
 * logs and publishes the module versions, disables the agent when the base and implementation
 * versions do not fit, merges the config file with the embedded jar defaults into ConfigCache, and
 * applies the dot config file once. trigger() runs at most once every 3 seconds. It does a
 * refreshing reload, restarts pointcut resolution on a daemon thread when that reload succeeds,
 * saves the dot config, and prints status info again when the date changes with log_rotation on.
 */
package aries.control;

import aries.base.AgentVersion;
import aries.base.JavaAgent;
import aries.base.ProductConstants;
import aries.base.Version;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.status.HostName;
import aries.base.util.AgentStatusLogger;
import aries.base.util.BaseConfigureUtils;
import aries.base.util.NeedToUpgradeForAgent;
import aries.config.AgentConfigDef;
import aries.config.AgentConfigIgnoreDef;
import aries.config.AgentConfigValueDef;
import aries.control.config.DotConfigHandler;
import aries.control.config.PendingConfig;
import aries.control.pointcut.RedefineResolver;
import aries.util.DateUtils;
import aries.util.SimpleProperties;
import aries.util.SystemEnv;
import aries.util.SystemProperty;

import java.io.File;
import java.security.AccessControlException;
import java.util.Enumeration;

public class Configure {

    /**
     * Keys with this prefix are also put straight into ConfigCache, after the definition-driven
     * load of the config file.
     */
    private static final String PATCH = "patch@";

    /**
     * Time in millis of the last trigger pass that was not throttled; calls within 3000 ms of it
     * return early.
     */
    private long lastExec;
    /**
     * Date seen at the last check; when it changes and log_rotation is on, trigger prints all info
     * again.
     */
    private String currentDate;

    private final Version baseModuleVersion;
    private final Version implModuleVersion;

    private final DotConfigHandler dotConfigHandler;

    /**
     * Becomes true once the dot config file has been applied. From then on, loadEmbeddedConfigFile
     * and applyForDotConfigFile do nothing, and application_start_point changes trigger a
     * redefine.
     */
    private boolean isInitialize = false;

    private Configure() {
        this.lastExec = System.currentTimeMillis();
        this.currentDate = DateUtils.getCurrentDate();

        this.baseModuleVersion = AgentVersion.getInstance();
        this.implModuleVersion = AgentImplVersion.getInstance();

        this.dotConfigHandler = DotConfigHandler.getInstance();

        ConfigCache.setAgentConfigValueDef(AgentConfigValueDef.names);
    }

    private static class SingletonHelper {
        private static final Configure INSTANCE = new Configure();
    }

    public static Configure getInstance() {
        return SingletonHelper.INSTANCE;
    }

    public void trigger() {
        long now = System.currentTimeMillis();
        // Throttle example: with lastExec 10000, a call at 12999 returns early, while a call at
        // 13000 goes on.
        if (now < this.lastExec + 3000) {
            return;
        }
        // reload(true) skips the version checks and the dot config step. It returns false only
        // when it catches an exception, and it returns true even when the config file is
        // unchanged, so the refresh thread starts on every pass that is not throttled.
        if (reload(true)) {
            refreshTransformer();
        }

        // lastExec is updated even when the reload failed, so the next attempt also waits 3
        // seconds.
        this.lastExec = now;

        saveConfig();

        if (ConfigCache.getBoolean("log_rotation") && !this.currentDate.equals(DateUtils.getCurrentDate())) {
            // currentDate is updated before printing, so the info prints once per date change.
            this.currentDate = DateUtils.getCurrentDate();
            printAllInfo();
        }
    }

    private void refreshTransformer() {
        try {
            // refreshAll runs on its own daemon thread, so trigger does not wait for it and the
            // thread does not keep the JVM alive. An exception while creating or starting the
            // thread is logged, not thrown.
            Thread thread = new Thread(
                () -> RealTransformerImpl.getInstance().getPointCutResolver().refreshAll()
            );
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            Logger.info("I001", e);
        }
    }

    public boolean saveConfig() {
        return dotConfigHandler.save();
    }

    /**
     * Synchronized so concurrent reloads cannot interleave their changes to the shared
     * ConfigCache. A security-manager AccessControlException is traced under D013, any other
     * exception is logged, and both make the result false.
     */
    public synchronized boolean reload(boolean refresh) {
        try {
            validateForAgentModule(refresh);
            reloadConfigure();
            if (!refresh) {
                applyForDotConfigFile(ConfigCache.getDotConfigFile());
            }
            return true;
        } catch (AccessControlException ace) {
            Logger.trace("D013", ace.getMessage());
        } catch (Exception e) {
            Logger.info("I001", e);
        }
        return false;
    }

    private void validateForAgentModule(boolean isRefresh) {
        // On a refresh the version logging, system properties and compatibility checks are
        // skipped; they run only in the non-refresh pass.
        if (isRefresh) {
            return;
        }
        Logger.info("I001", "Agent Enable : " + ConfigCache.getBoolean("enable"));
        Logger.info("I001", "Agent Base Version " + baseModuleVersion.getImplementationVersion());
        Logger.info("I001", "Agent Implementation Version " + implModuleVersion.getImplementationVersion());
        setVersionProperty();

        // Going by the messages below, a positive result means the implementation module is older
        // than the base module. The agent is then disabled in both ConfigCache and JavaAgent.
        if (NeedToUpgradeForAgent.compare(baseModuleVersion.getImplementationVersion(), implModuleVersion.getImplementationVersion()) > 0) {
            ConfigCache.put("enable", false);
            JavaAgent.setEnable(false);
            Logger.info("I001", "Please check agent version base and implementation module", true);
            Logger.info("I001", "Agent implementation module must be greater than or equal to the agent base module version.", true);
            Logger.info("I001", "Agent Enable : " + ConfigCache.getBoolean("enable"), true);
        }

        // This runs whatever the comparison above gave, so either check alone can disable the
        // agent.
        checkUpgradeForBaseModule();
    }

    private void checkUpgradeForBaseModule() {
        if (NeedToUpgradeForAgent.upgradeForBaseModule(baseModuleVersion, implModuleVersion)) {
            ConfigCache.put("enable", false);
            JavaAgent.setEnable(false);
            Logger.info("I001", "Please check agent version " + baseModuleVersion.getImplementationVersion(), true);
            Logger.info("I001", "This agent version is base module and implementation module both need to same version, but now loaded different agent version.", true);
            Logger.info("I001", "Agent enable : " + ConfigCache.getBoolean("enable"), true);
        }
    }

    private void setVersionProperty() {
        setProperty("jennifer.agent.base.version", baseModuleVersion.getImplementationVersion());
        setProperty("jennifer.agent.base.specification.version", baseModuleVersion.getSpecificationVersion());
        setProperty("jennifer.agent.implements.version", implModuleVersion.getImplementationVersion());
        setProperty("jennifer.agent.implements.specification.version", implModuleVersion.getSpecificationVersion());
    }

    private void setProperty(String key, String value) {
        try {
            // Null keys or values are skipped. An AccessControlException from a security manager
            // is only traced, so publishing the versions cannot stop the reload.
            if (key != null && value != null) {
                System.setProperty(key, value);
            }
        } catch (NullPointerException npe) {
            // ignore
        } catch (AccessControlException ace) {
            Logger.trace("D013", ace.getMessage());
        }
    }

    private void reloadConfigure() {
        // The load runs only while ConfigCache flags the config file as modified. The flag is
        // cleared after the apply, so later calls return here until it is set again.
        if (!ConfigCache.modifiedConfigFile()) {
            return;
        }

        loadEmbeddedConfigFile();

        SimpleProperties objP = ConfigCache.getConfigFile();
        // The embedded jar defaults are added into the properties object that getConfigFile
        // returns, and that merged set is what gets applied.
        objP.addAll(ConfigCache.getEmbeddedConfigFile());

        applyForConfigFile(objP);
        ConfigCache.setModifiedConfigFile(false);
        // Keys that were in the previous config but are gone from the new one are put back, first
        // from the dot config and then as definition values.
        restoreDotConfigBeforeStatus();
        restoreConfigBeforeStatus();
    }

    private void loadEmbeddedConfigFile() {
        // The embedded jar, the agent path plus LIB_PREFIX plus .jar, is read only before
        // initialization; later reloads reuse the entries loaded then.
        if (!isInitialize) {
            // Cleared first so that a repeat load before initialization does not keep stale
            // entries.
            ConfigCache.getEmbeddedConfigFile().clear();
            String embeddedJar = BaseConfigureUtils.getAgentPath() + ProductConstants.LIB_PREFIX + ".jar";
            Logger.info("I001", "loading embedded config file : " + embeddedJar);
            ConfigCache.getEmbeddedConfigFile()
                .addAll(new SimpleProperties(new File(embeddedJar), "config/jennifer.ctr.ini"));
        }
    }

    private void restoreDotConfigBeforeStatus() {
        SimpleProperties restoreProperties = new SimpleProperties();
        Enumeration<?> en = ConfigCache.getBeforeConfigFile().keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            // A key qualifies when the current config file lacks it and it is not in the ignore
            // list; its current dot config value is reloaded into the dot config cache, and the
            // non-public class and member lists are then read again.
            if (!ConfigCache.containsKeyFromConfigFile(key) && !AgentConfigIgnoreDef.names.hasName(key)) {
                restoreProperties.put(key, ConfigCache.getDotConfigFile().getProperty(key));
            }
        }
        ConfigCache.loadCacheForDotConfig(restoreProperties, AgentConfigDef.names, AgentConfigIgnoreDef.names, AgentConfigValueDef.names, true, isInitialize);
        settingNonPublic();
    }

    private void restoreConfigBeforeStatus() {
        SimpleProperties restoreProperties = new SimpleProperties();
        Enumeration<?> en = ConfigCache.getBeforeConfigFile().keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            // A key qualifies when it is missing from both the config file and the embedded config
            // and is defined in AgentConfigDef; it gets the value
            // AgentConfigValueDef.names.getName returns for it.
            if (!ConfigCache.containsKeyFromConfigFile(key) && !ConfigCache.getEmbeddedConfigFile().containsKey(key) && AgentConfigDef.names.hasName(key)) {
                restoreProperties.put(key, AgentConfigValueDef.names.getName(key));
            }
        }
        ConfigCache.loadCacheForConfigFile(restoreProperties, AgentConfigDef.names, AgentConfigValueDef.names, true, isInitialize);
    }

    private void loadForConfigFile(SimpleProperties objP) {
        // Loads the properties through the definitions, then copies every patch@ key directly. An
        // exception while copying is logged, and values already loaded stay in place.
        ConfigCache.loadCacheForConfigFile(objP, AgentConfigDef.names, AgentConfigValueDef.names, false, isInitialize);

        try {
            Enumeration<?> en = objP.keys();
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                if (key.startsWith(PATCH)) {
                    ConfigCache.put(key, objP.getProperty(key));
                }
            }
        } catch (Exception e) {
            Logger.info("I001", e);
        }
    }

    /**
     * Saves the dot config, refreshes the non-public class and member lists, then runs Config.init
     * last, after the cache is updated.
     */
    void apply() {
        saveConfig();
        settingNonPublic();
        Config.init();
    }

    private void settingNonPublic() {
        ConfigCache.setNonPublicClass(ConfigCache.getValues("non_public_class"));
        ConfigCache.setNonPublicMethod(ConfigCache.getValues("non_public_member"));
    }

    private void applyForConfigFile(SimpleProperties objP) {
        loadForConfigFile(objP);

        // On the first load the setting is only cached. A redefine of application_start_point is
        // queued only on reloads after initialization.
        if (isInitialize && objP.getProperty("application_start_point") != null) {
            RedefineResolver.set(19, "application_start_point");
        }
    }

    private void applyForDotConfigFile(SimpleProperties objP) {
        // Guarded by isInitialize, so the dot config file is applied only once. Later
        // reload(false) calls only reload the config file.
        if (!isInitialize) {
            tryApplyForDotConfigFile(objP);
            ConfigCache.loadCacheForDotConfig(objP, AgentConfigDef.names, AgentConfigIgnoreDef.names, AgentConfigValueDef.names, false, false);
            apply();
            printAllInfo();
            isInitialize = true;
        }
    }

    private void tryApplyForDotConfigFile(SimpleProperties objP) {
        try {
            // When the dot config is empty, the three-argument load runs first. Any exception from
            // it is ignored, and the regular load in applyForDotConfigFile still runs.
            if (objP.isEmpty()) {
                ConfigCache.loadCacheForDotConfig(AgentConfigDef.names, AgentConfigValueDef.names, AgentConfigIgnoreDef.names);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Logs JVM, environment with host name, system env and properties, agent info and bucket
     * sizes, then checks for pending config. Called on the first apply and on each date change
     * under log rotation.
     */
    private void printAllInfo() {
        AgentStatusLogger.printJvm();
        AgentStatusLogger.printEnv(HostName.getInstance().getHostName());
        SystemEnv.setSystemEnvironment(true);
        SystemProperty.setSystemProperties(true);
        AgentStatusLogger.printAgentInfo();
        AgentStatusLogger.printBucketSize();
        PendingConfig.existsPendingConfig();
    }

}
