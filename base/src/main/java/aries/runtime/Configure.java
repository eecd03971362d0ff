/*
 * Keeps the runtime's parsed configuration as a single shared instance. apply reads raw lists from
 * ConfigCache and hashes service names and SQL text into IntSets. It then writes the PLC groups
 * and the reject type into Config and hands further parsing to ConfigureParser, which puts its
 * results back into ConfigCache. Last it refreshes the object counter, Config and the adapters.
 * trigger runs apply only until the first run completes, while apply itself reloads every time it
 * is called.
 */
package aries.runtime;

import aries.base.PlatformObjectCounter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.util.HashUtil;
import aries.util.IntSet;

import java.util.List;

public class Configure {

    /**
     * Created eagerly with the class, so every caller of getInstance shares one object and its
     * sets.
     */
    private static final Configure INSTANCE = new Configure();

    /**
     * Set to true only as the last step of apply, so if an earlier step throws, the next trigger
     * runs apply again.
     */
    private boolean isInitialize = false;
    /**
     * Replaced by a new set on every apply rather than cleared in place.
     */
    private IntSet ignoreSqlTraceServiceHash = new IntSet();
    private IntSet ignoreProfileSqlHash = new IntSet();

    private Configure() {
    }

    public static Configure getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the configuration once: after a completed apply this does nothing, and later reloads
     * must go through apply.
     */
    public void trigger() {
        if (!isInitialize) {
            apply();
        }
    }

    /**
     * ignoreProfileSqlHash must be rebuilt before the numeric hashes are added, because
     * convertStringToHash returns a new set and would drop them. The method returns true whenever
     * it reaches the end.
     */
    public boolean apply() {
        ignoreSqlTraceServiceHash = convertStringToHash(ConfigCache.getValues("ignore_sql_trace_service"));
        ignoreProfileSqlHash = convertStringToHash(ConfigCache.getValues("ignore_profile_sql"));
        putIgnoreProfileSqlHash(ignoreProfileSqlHash, ConfigCache.getValues("ignore_profile_sql_hash"));
        setPLCSetting();
        ConfigureParser.getInstance().parseReplaceUrlRegex();
        ConfigureParser.getInstance().parseAdditionalKey();
        ConfigureParser.getInstance().parseStaticCollectionDumpTarget();
        ConfigureParser.getInstance().parseDBSessionQuery();
        // parseLeakChecker also stores package and class arrays through
        // ConfigCache.setLeakChecker, so the close list, parsed second, is the one held there
        // afterwards.
        ConfigCache.put("parsed_object_leak_checker_open", ConfigureParser.getInstance().parseLeakChecker(ConfigCache.getValues("object_leak_checker_open")));
        ConfigCache.put("parsed_object_leak_checker_close", ConfigureParser.getInstance().parseLeakChecker(ConfigCache.getValues("object_leak_checker_close")));
        PlatformObjectCounter.applyConfigValue();
        aries.base.config.Config.init();
        AdapterConfigure.getInstance().setAllAdapter();
        isInitialize = true;
        return true;
    }

    /**
     * Null or empty input gives an empty default set. Otherwise each string is hashed with
     * HashUtil.hash, and identical strings collapse to one entry. An entry whose hashing throws is
     * logged at debug and skipped while the rest continue.
     */
    private IntSet convertStringToHash(String[] arr) {
        if (arr == null || arr.length == 0) {
            return new IntSet();
        }

        IntSet result = new IntSet(31, 1.0f);
        for (String t : arr) {
            try {
                result.put(HashUtil.hash(t));
            } catch (Exception e) {
                Logger.debug("I001", t);
                Logger.debug("I001", e);
            }
        }
        return result;
    }

    /**
     * Adds entries that are already hash numbers, for example "12345" becomes 12345. A value such
     * as "abc" fails parseInt, is logged at info and is skipped. A null array adds nothing.
     */
    private void putIgnoreProfileSqlHash(IntSet newSet, String[] value) {
        if (value == null) return;
        for (String str : value) {
            try {
                int v = Integer.parseInt(str);
                newSet.put(v);
            } catch (Exception e) {
                Logger.info("I001", e.getMessage());
            }
        }
    }

    /**
     * The reject type maps "MESSAGE" in any case, or "0", to 0, and "REDIRECT" or "1" to 1. Any
     * other value, including null or "2", also becomes 1.
     */
    private void setPLCSetting() {
        aries.base.config.Config.high_priority_url_for_plc_group = ConfigCache.getPlcGroup("high_priority_url_for_plc_group");
        aries.base.config.Config.low_priority_url_for_plc_group = ConfigCache.getPlcGroup("low_priority_url_for_plc_group");
        String t = ConfigCache.getValue("request_reject_type");
        if ("MESSAGE".equalsIgnoreCase(t) || "0".equals(t)) {
            aries.base.config.Config.request_reject_type = 0; //block message
        } else if ("REDIRECT".equalsIgnoreCase(t) || "1".equals(t)) {
            aries.base.config.Config.request_reject_type = 1;    //redirection
        } else {
            aries.base.config.Config.request_reject_type = 1;
        }
    }

    public List<Object> getReplaceUrlRegexList() {
        return ConfigureParser.getInstance().getReplaceUrlRegexList();
    }

    IntSet getIgnoreSqlTraceServiceHash() {
        return ignoreSqlTraceServiceHash;
    }

    IntSet getIgnoreProfileSqlHash() {
        return ignoreProfileSqlHash;
    }

}
