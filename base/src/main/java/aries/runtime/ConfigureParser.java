/*
 * Turns raw ConfigCache strings into structured values and stores them back in ConfigCache or
 * Config: static collection dump targets, additional request keys with lengths, URL replacement
 * pairs, DB session queries and leak checker package and class pairs. Only the URL regex list is
 * held here. Configure.apply calls each parse method on every reload.
 */
package aries.runtime;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.util.SortUtil;
import aries.util.StringKeyHashtable;
import aries.util.StringSet;
import aries.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class ConfigureParser {

    private static final ConfigureParser INSTANCE = new ConfigureParser();

    /**
     * Holds pairs in turn: a compiled Pattern at even indexes and its replacement String at the
     * odd index after it. Being copy-on-write, readers can iterate while a reload clears and
     * refills it, though they may see it empty or part-filled.
     */
    private final List<Object> replaceUrlRegexList = new CopyOnWriteArrayList<>();

    private ConfigureParser() {
    }

    public static ConfigureParser getInstance() {
        return INSTANCE;
    }

    /**
     * Trimmed entries are kept only when a '.' appears after the first character. "Cache.map"
     * stays, while ".map" and "map" are dropped. The StringSet removes duplicates.
     */
    private StringSet getStaticCollectionDumpTarget() {
        StringSet list = new StringSet(11, 1.0f);
        String[] s = ConfigCache.getValues("static_collection_dump_target");
        if (s == null || s.length == 0) return list;

        for (String s1 : s) {
            String class_name_field_name = s1.trim();
            if (class_name_field_name.indexOf('.') <= 0) {
                continue;
            }
            list.put(class_name_field_name);
        }
        return list;
    }

    /**
     * Entries are sorted and then split at the last '.'. For "a.Cache.map->inner" this gives class
     * "a.Cache", field "map" and field_name2 "inner". In "a.B.c->d.e" the last '.' lies after
     * "->", so substring throws and the entry becomes class "err" with the whole string as field.
     */
    void parseStaticCollectionDumpTarget() {
        StringSet list = getStaticCollectionDumpTarget();
        // With no valid entries this returns before setStaticCollectionDumpTarget, so targets set
        // by an earlier apply stay in place.
        if(list.isEmpty()) return;
        List<StringKeyHashtable> uniqueList = new ArrayList<>();
        String[] arr = list.toStrings();
        arr = SortUtil.sort(arr, list.size());
        for (String s : arr) {
            String class_name = null;
            String field_name = null;
            String field_name2 = null;
            int index = s.lastIndexOf('.');
            int index2 = s.indexOf("->");
            try {
                class_name = s.substring(0, index);
                if (index2 < 0) {
                    field_name = s.substring(index + 1);
                } else {
                    field_name = s.substring(index + 1, index2);
                    field_name2 = s.substring(index2 + "->".length());
                }
            } catch (Exception e) {
                class_name = "err";
                field_name = s;
            }

            class_name = class_name.trim();
            field_name = field_name.trim();
            // field_name2 stays null when the entry has no "->".
            field_name2 = field_name2 == null ? field_name2 : field_name2.trim();
            StringKeyHashtable ht = new StringKeyHashtable();
            ht.put("class_name", class_name);
            ht.put("field_name", field_name);
            ht.put("field_name2", field_name2);
            uniqueList.add(ht);
        }

        ConfigCache.setStaticCollectionDumpTarget(uniqueList);
    }

    void parseAdditionalKey() {
        // The config array is cloned so that cutting off the ":len" suffix changes only this copy.
        String[] url_additional_request_keys = ConfigCache.getValues("url_additional_request_keys").clone();
        int[] configLength = null;
        if (url_additional_request_keys != null && url_additional_request_keys.length > 0) {
            configLength = new int[url_additional_request_keys.length];
            for (int i = 0; i < url_additional_request_keys.length; i++) {
                // Splits at the last ':'. "userId:20" gives key "userId" with length 20, and
                // "userId:abc" gives "userId" with length 0 after a debug log. An entry without
                // ':' is kept whole with length 0.
                if (url_additional_request_keys[i] != null && url_additional_request_keys[i].lastIndexOf(':') >= 0) {
                    int separatorIndex = url_additional_request_keys[i].lastIndexOf(':');
                    int len = 0;
                    try {
                        len = Integer.parseInt(url_additional_request_keys[i].substring(separatorIndex + 1));
                    } catch (Exception e) {
                        Logger.debug("I001", e);
                    }
                    url_additional_request_keys[i] = url_additional_request_keys[i].substring(0, separatorIndex);
                    configLength[i] = len;
                }
            }
        }
        ConfigCache.setUrlAdditionalRequest(url_additional_request_keys, configLength);
    }

    void parseReplaceUrlRegex() {
        replaceUrlRegexList.clear();

        // The value is split on spaces into pattern and replacement pairs. For example
        // "/user/[0-9]+ /user/{id}" gives one Pattern and then one String. Because the list was
        // cleared first, an empty value or an odd count of tokens leaves no rules at all.
        String value = ConfigCache.getValue("replace_url_regex");
        if (value.length() == 0) {
            return;
        }

        String[] regexList = StringUtils.token(value, " ");
        if (regexList.length % 2 != 0) {
            return;
        }

        for (int i = 0, max = regexList.length; i < max; i++) {
            replaceUrlRegexList.add(isEven(i) ? Pattern.compile(regexList[i]) : regexList[i]);
        }
    }

    /**
     * With no entries, Config.db_session_sql keeps whatever it held before.
     */
    void parseDBSessionQuery() {
        String[] arr = ConfigCache.getValues("db_session_sql");
        if (arr.length == 0) {
            return;
        }

        StringKeyHashtable ht = new StringKeyHashtable(27, 1.0f);
        for (String str : arr) {
            str = str.trim();
            try {
                // Splits at the first ':' and lower-cases the trimmed name, so "Oracle : select 1"
                // maps "oracle" to "select 1". Entries without ':' are skipped.
                int idx = str.indexOf(':');
                if (idx > -1) {
                    ht.put(str.substring(0, idx).trim().toLowerCase(), str.substring(idx + 1).trim());
                }
            } catch (Exception e) {
                Logger.debug("I001", e);
            }
        }
        aries.base.config.Config.db_session_sql = ht;
    }

    /**
     * Splits each "pkg:Class" entry at the last ':', so "com.a:Conn" gives "com.a" and "Conn".
     * Null entries, or entries without ':', leave null at that index, which keeps both arrays
     * aligned with the input. Empty input returns an empty array and does not call setLeakChecker.
     */
    String[] parseLeakChecker(String[] strArr) {
        if (strArr.length > 0) {
            String[] parsedPkg = new String[strArr.length];
            String[] parsedClass = new String[strArr.length];
            for (int i = 0; i < strArr.length; i++) {
                if (strArr[i] != null) {
                    int idx = strArr[i].lastIndexOf(':');
                    if (idx >= 0) {
                        try {
                            parsedPkg[i] = strArr[i].substring(0, idx);
                            parsedClass[i] = strArr[i].substring(idx + 1);
                        } catch (Exception e) {
                            Logger.debug("I001", e);
                        }
                    }
                }
            }
            ConfigCache.setLeakChecker(parsedClass, parsedPkg);
            return parsedClass;
        }
        return new String[0];
    }

    List<Object> getReplaceUrlRegexList() {
        return replaceUrlRegexList;
    }

    /**
     * Tests the low bit, so 0, 2 and 4 are even, which marks Pattern slots in replaceUrlRegexList.
     */
    private boolean isEven(int i) {
        return ((i & 1) == 0);
    }
}
