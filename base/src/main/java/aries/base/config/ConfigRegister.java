package aries.base.config;

/**
 * Options that no definition declares (e.g. guid_by_http_session), looked up where they can be set:
 * the applied configuration (-Daries.[key], ARIES_[key]), then the configuration file.
 */
public class ConfigRegister {

    private ConfigRegister() {
    }

    /**
     * @return the value of the option, or null if it is not set
     */
    public static String find(String name) {
        if (ConfigCache.containsKey(name)) {
            return ConfigCache.getValue(name);
        }
        return ConfigCache.find(name);
    }
}
