/*
 * Reads the agent's config-file and dot-config-file paths from system properties once, through a
 * lazily created singleton. It takes the config file's directory and stores it in ConfigCache as
 * config_dir. The dot-config file name is then resolved against that directory. A path supplied as
 * a system property is kept only when it lies under config_dir; otherwise a name is built from
 * ConfigCache values and written back to the system property so later reads agree. init must run
 * before the dot-config methods, because they depend on config_dir.
 */
package aries.base.util;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.util.StringUtils;
import aries.util.SystemProperty;

import java.io.File;

/**
 * <pre>
 * Agent settings read from system properties.
 *
 * [dot file name setting]
 * -Djennifer.dot.config=/jennifer/temp/dot_714_0_42.conf
 *
 * [config file name setting]
 * -Djennifer.config=/jennifer/temp/jennifer.conf
 * </pre>
 */
public class AgentProperty {

    /** jennifer.dot.config property key */
    private static final String AGENT_DOT_CONFIG = "jennifer.dot.config";

    /** agent.console.log property value */
    public static final boolean IS_CONSOLE_LOG = SystemProperty.getProperty("agent.console.log", true);

    /** jennifer.instance.id.source.text property value */
    public static final String AGENT_INSTANCE_ID_SOURCE_TEXT = SystemProperty.getProperty("jennifer.instance.id.source.text");

    /** jennifer.config property value */
    private String agentConfig;

    /** jennifer.dot.config property value */
    private String agentDotConfigPath;

    private AgentProperty()
    {
        init();
    }

    /**
     * Singleton.
     */
    private static class SingletonHelper
    {
        /**
         * Holder idiom: the JVM initializes this nested class, and so runs the constructor and
         * init, on the first getInstance call and exactly once.
         */
        private static final AgentProperty INSTANCE = new AgentProperty();
    }

    /**
     * Returns the singleton instance.
     * 
     * @return this
     */
    public static AgentProperty getInstance() {
        return SingletonHelper.INSTANCE;
    }

    public void init()
    {
        agentConfig = SystemProperty.getProperty("jennifer.config");

        agentDotConfigPath = SystemProperty.getProperty(AGENT_DOT_CONFIG);

        String defaultConfigPath = defaultConfigPath(agentConfig);
        // When no config file property is set, config_dir is left untouched in ConfigCache.
        if (defaultConfigPath != null && !defaultConfigPath.isEmpty())
        {
            ConfigCache.put("config_dir", defaultConfigPath(agentConfig));
        }
    }

    private String defaultConfigPath(String value)
    {
        if (value == null || value.isEmpty())
        {
            return value;
        }

        // Cuts the path at its last forward slash and falls back to a backslash for Windows-style
        // paths; for /opt/agent/conf/agent.conf the index passed to truncate is 15, the slash
        // before the file name.
        int point = value.lastIndexOf("/");
        if (point > -1)
        {
            return StringUtils.truncate(value, point);
        }
        else
        {
            return StringUtils.truncate(value, value.lastIndexOf("\\"));
        }
    }

    public String getAgentConfig()
    {
        return agentConfig;
    }

    public File getDotConfigFileOrNull()
    {
        try
        {
            File file = new File(getDotConfigFileName());
            // A missing file yields null rather than a File, so callers test for null instead of
            // checking existence again.
            if (!file.exists())
            {
                return null;
            }

            return file;
        }
        catch (Exception e)
        {
            // Any failure while resolving the name or probing the file is logged at debug level
            // and reported as null.
            Logger.debug("D001", e);
            return null;
        }
    }

    public String getDotConfigFileName()
    {
        // A preset path is reused only if it starts with the current config_dir; otherwise it is
        // rebuilt, so a changed directory is picked up.
        if (agentDotConfigPath != null && !agentDotConfigPath.isEmpty() &&
                agentDotConfigPath.startsWith(ConfigCache.getValue("config_dir")))
        {
            return agentDotConfigPath;
        }

        setDotConfigFileName();

        // Reads back the system property that setDotConfigFileName has just written.
        return SystemProperty.getProperty(AGENT_DOT_CONFIG);
    }

    /**
     * Builds the .conf file path of the agent and stores it in the
     * jennifer.dot.config system property.
     */
    public void setDotConfigFileName()
    {
        StringBuilder sb = new StringBuilder();
        // dir
        sb.append(ConfigCache.getValue("config_dir")).append(File.separator);
        // file
        if (!ConfigCache.getValue("dot_file").isEmpty())
        {
            sb.append(ConfigCache.getValue("dot_file"));
        }
        else
        {
            sb.append("dot_");
            // Domain and instance IDs below 1 count as unset; e.g. domain 714, instance 0 and no
            // source text give dot_714_unknown-instance.conf.
            sb.append((ConfigCache.getShort("domain_id") < 1) ? "unknown-domain" : ConfigCache.getShort("domain_id"));
            sb.append("_");
            // The instance source text, when set, takes the place of the numeric instance ID.
            if (!"".equals(AGENT_INSTANCE_ID_SOURCE_TEXT))
            {
                sb.append(AGENT_INSTANCE_ID_SOURCE_TEXT);
            }
            else
            {
                sb.append((ConfigCache.getShort("inst_id") < 1) ? "unknown-instance" : ConfigCache.getShort("inst_id"));
            }
        }
        // ext
        sb.append(".conf");
        this.agentDotConfigPath = sb.toString();

        // Publishing the path as a system property keeps getDotConfigFileName and other readers of
        // the property in step with the field.
        SystemProperty.setProperty(AGENT_DOT_CONFIG, agentDotConfigPath);
    }
}
