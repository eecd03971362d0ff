package aries.util;

import aries.base.MessageId;
import aries.base.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads and writes the text of the agent's configuration files.
 */
public class ConfigureUtils {

    private ConfigureUtils() {
    }

    /**
     * @return the configuration file: the given path (-Djennifer.config), else the one the environment variable
     * names, else the default file
     */
    private static String configFileName(String agentConfigPath, String envConfigName, String defaultConfigFile) {
        if (agentConfigPath != null && !agentConfigPath.trim().isEmpty()) {
            return agentConfigPath.trim();
        }
        String fromEnv = SystemEnv.getEnv(envConfigName);
        return fromEnv != null && !fromEnv.isEmpty() ? fromEnv : defaultConfigFile;
    }

    /**
     * @return the text of the configuration file (see {@link #configFileName}), empty if it can't be read
     */
    public static String loadConfigText(String agentConfigPath, String envConfigName, String defaultConfigFile, String encoding) {
        return loadText(configFileName(agentConfigPath, envConfigName, defaultConfigFile), encoding);
    }

    /**
     * Writes the text as the configuration file (see {@link #configFileName}).
     *
     * @return whether it was written
     */
    public static boolean storeConfigText(String agentConfigPath, String envConfigName, String defaultConfigFile, String text, String encoding) {
        return saveText(configFileName(agentConfigPath, envConfigName, defaultConfigFile), text, encoding);
    }

    /**
     * @return the file's text, empty if the file is missing or can't be read
     */
    public static String loadText(String fileName, String encoding) {
        File file = new File(fileName);
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), CharSet.getCharset(encoding));
        } catch (IOException e) {
            Logger.info(MessageId.I001, e);
            return "";
        }
    }

    /**
     * @return whether the text was written as the file's content
     */
    public static boolean saveText(String fileName, String text, String encoding) {
        try {
            Files.write(new File(fileName).toPath(), text.getBytes(CharSet.getCharset(encoding)));
            return true;
        } catch (IOException e) {
            Logger.info(MessageId.I001, e);
            return false;
        }
    }
}
