/*
 * Writes agent settings back into the dot config file, taking values either from the applied
 * ConfigCache or from PendingConfig. The no-argument save writes the applied keys first and then
 * calls PendingConfig.save, which calls back into save(list, false), so pending values land in the
 * same file after the cached ones. Each write reloads the file text, removes and re-adds each
 * listed key, and saves the whole text. Only a cache-based write clears the ConfigCache modified
 * flag.
 */
package aries.control.config;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.AgentProperty;
import aries.config.AgentConfigIgnoreDef;
import aries.util.ConfigUtil;
import aries.util.ConfigureUtils;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DotConfigHandler {

    private DotConfigHandler() {
    }

    private static class SingletonHelper {
        private static final DotConfigHandler INSTANCE = new DotConfigHandler();
    }

    public static DotConfigHandler getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private static final String DEBUG_SAVE_FILE_MESSAGE = "save dot config file";
    private static final String DEBUG_SAVE_PENDING_MESSAGE = "save pending settings to a dot config file.";

    /**
     * Returns false when nothing in the cache changed or on any exception; otherwise the result is
     * that of the pending write, and the result of the cache write is ignored.
     */
    public boolean save() {
        try {
            if (!ConfigCache.isModified()) {
                return false;
            }
            // Copying the key set gives the sort below its own list, so the cache's key set is
            // never reordered.
            save(new ArrayList<String>(ConfigCache.getCurrentAppliedConfig().keySet()), true);
            return PendingConfig.save();
        } catch (Exception e) {
            Logger.trace("I001", e);
            return false;
        }
    }

    public boolean save(List<String> list, boolean forCache) {
        try {
            ConfigUtil configUtil = new ConfigUtil(ConfigureUtils.loadText(AgentProperty.getInstance().getDotConfigFileName(), ConfigCache.getValue("encoding")));
            // Sorts in place, so callers must pass a list whose elements can be set.
            Collections.sort(list);
            for (String key : list) {

                // Ignored names are skipped and left as they are in the file, except
                // trace_collection and trace_throwable, which are always written.
                if (AgentConfigIgnoreDef.names.hasName(key) && !"trace_collection".equals(key) && !"trace_throwable".equals(key)) {
                    continue;
                }

                // The key is removed first, so a key with no values ends up deleted from the file
                // rather than kept with its old value.
                configUtil.remove(key);

                String values[] = getValues(key, forCache);
                if (values.length == 0) {
                    continue;
                }

                if (key.equals("replace_url_regex")) {
                    // Only the first value is written, with each backslash doubled, so a\d is
                    // stored as a\\d.
                    configUtil.update(key, values[0].replace("\\", "\\\\"));
                } else {
                    configUtil.update(key, values);
                }
            }
            return save(configUtil, forCache);
        } catch (AccessControlException ex) {
            Logger.trace("D013", ex.getMessage());
            return false;
        }
    }

    private boolean save(ConfigUtil configUtil, boolean forCache) {
        try {
            if (!ConfigureUtils.saveText(AgentProperty.getInstance().getDotConfigFileName(), configUtil.getFullString(), ConfigCache.getValue("encoding"))) {
                return false;
            }
            afterSave(forCache);
            return true;
        } catch (AccessControlException ex) {
            Logger.trace("D013", ex.getMessage());
            return false;
        }
    }

    private void afterSave(boolean forCache) {
        if (forCache) {
            ConfigCache.setModified(false);
        }
        Logger.debug("I001", forCache ? DEBUG_SAVE_FILE_MESSAGE : DEBUG_SAVE_PENDING_MESSAGE, 8);
    }

    private String[] getValues(String key, boolean forCache) {
        if (forCache) {
            return ConfigCache.getValues(key);
        } else {
            return PendingConfig.getValues(key);
        }
    }

}
