/*
 * Handles control requests that change agent configuration, branching on the request's
 * second-level key. Some branches only stage values in PendingConfig for a later save. Others
 * write them straight into ConfigCache and then redefine or restore instrumented classes through
 * PointCutUtil and RedefineResolver. Extraction settings arrive as a TLIST of TMAP entries, and
 * each entry with language type 1 becomes a "class method{indices}" string collected in the shared
 * paramList and returnList sets. The working collections are instance fields that each path clears
 * after use, except restartOptionList, which carries over between requests.
 */
package aries.control.handler;

import aries.base.IRequestHandler;
import aries.base.ModuleManager;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.config.AgentConfigDef;
import aries.config.AgentConfigIgnoreDef;
import aries.config.AgentConfigRedefineDef;
import aries.config.AgentConfigRestartDef;
import aries.control.config.PendingConfig;
import aries.control.pointcut.PointCutUtil;
import aries.control.pointcut.RedefineResolver;
import aries.lang.BYTE;
import aries.lang.INTS;
import aries.lang.STRINGS;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.TYPE;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.util.SimpleProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AgentConfig implements IRequestHandler {

    /**
     * Descriptions currently applied for GUID extraction. apply() compares them with the new
     * target sets to find entries to restore. Because these and the target sets are all TreeSets,
     * equals compares content and ignores order and duplicates.
     */
    private final Set<String> patchedGuidParameter = new TreeSet<String>();
    private final Set<String> patchedGuidReturn = new TreeSet<String>();

    /**
     * Descriptions currently applied for user-id extraction, used the same way as the GUID sets
     * above.
     */
    private final Set<String> patchedUserIdParameter = new TreeSet<String>();
    private final Set<String> patchedUserIdReturn = new TreeSet<String>();

    /**
     * Scratch lists for PointCutUtil calls. appliedClassList holds old values that the new value
     * keeps, so redefine0 does not redefine them again. All three are cleared after each use.
     */
    private final List<String> classList = new ArrayList<String>();
    private final List<String> appliedClassList = new ArrayList<String>();
    private final List<String> removeClassList = new ArrayList<String>();

    /**
     * Target sets for one extraction request. The caller first seeds them from the config file,
     * targetExtractionSetting then fills them from the request body and clears them at the end.
     */
    private final Set<String> paramList = new TreeSet<String>();
    private final Set<String> returnList = new TreeSet<String>();

    /**
     * Keys whose change needs a restart. This list is never cleared, so a key stays until a later
     * call to effectedRestartOption finds it no longer needs a restart. setAdvancedOption returns
     * the whole list.
     */
    private final TLIST restartOptionList = new TLIST();

    /**
     * Callbacks for targetExtractionSetting. release runs first, to write the target sets to the
     * cache and restore dropped entries. parameterOrder and useReturn then record each description
     * as patched.
     */
    private interface Setting {
        void parameterOrder(String signature);

        void useReturn(String signature);

        void release();
    }

    @Override
    public short getKey() {
        return 120;
    }

    /**
     * Keys 70 and 80 apply extraction settings at once, while 71 and 81 only stage them. 102
     * applies advanced options and 107 stages them. Any other key throws
     * NotAvailableCommandException.
     */
    @Override
    public byte[] process(CommandRequest request)
            throws NotAvailableCommandException {
        switch (request.level2Key) {
        case 70:
            return setTargetGuidExtractionSetting(request.body);
        case 71:
            return pendingTargetGuidExtractionSetting(request.body);
        case 80:
            return setTargetUserIdExtractionSetting(request.body);
        case 81:
            return pendingTargetUserIdExtractionSetting(request.body);
        case 102:
            return setAdvancedOption(request.body);
        case 105:
            return getAgentOwnConfig();
        case 106:
            return getAppliedConfig();
        case 107:
            return pendingAdvancedAgentOptions(request.body);
        default:
            throw new NotAvailableCommandException();
        }
    }

    /**
     * Stores the raw body as well as the derived parameter and return arrays. The reply is true
     * whenever parsing completes.
     */
    private byte[] pendingTargetGuidExtractionSetting(byte[] b) {
        PendingConfig.put("service_guid_raw", b);
        extractionSetting(b, "service_guid_param", "service_guid_return");

        return new BYTE(true).toBytes();
    }

    private byte[] pendingTargetUserIdExtractionSetting(byte[] b) {
        PendingConfig.put("service_user_raw", b);
        extractionSetting(b, "service_user_param", "service_user_return");

        return new BYTE(true).toBytes();
    }

    /**
     * Each list is staged only when it is non-empty, so an empty result leaves any value already
     * staged under that key untouched.
     */
    private void extractionSetting(byte[] b, String param_key, String return_key) {
        List<String> byParameter = new ArrayList<String>();
        List<String> byReturn = new ArrayList<String>();
        extractionSetting(b, byParameter, byReturn);

        putForPendingConfig(param_key, byParameter);
        putForPendingConfig(return_key, byReturn);
    }

    private void putForPendingConfig(String key, List<String> list) {
        if (!list.isEmpty()) {
            PendingConfig.put(key, list.toArray(new String[0]));
        }
    }

    private void extractionSetting(byte[] b, List<String> byParameter, List<String> byReturn) {
        // The first value decoded at offset 0 must be a TLIST whose elements are TMAPs, otherwise
        // the casts throw ClassCastException.
        TLIST tlist = (TLIST) TypeUtil.next(b, 0);
        for (int i = 0; i < tlist.size(); i++) {
            extractionSetting((TMAP) tlist.get(i), byParameter, byReturn);
        }
    }

    /**
     * Only entries with language type 1 are used. For example,
     * "com.x.Svc.login(Ljava/lang/String;)V" with indices [0,2] gives the parameter entry
     * "com.x.Svc login(Ljava/lang/String;)V{1,3}". If useReturnForExtraction is set, the return
     * entry is the same text without the braces.
     */
    private void extractionSetting(TMAP tmap, List<String> byParameter, List<String> byReturn) {
        byte languageType = tmap.byteValue("languageType");
        boolean useReturnForExtraction = tmap.boolValue("useReturnForExtraction");
        INTS parameterOrderIndex = (INTS) tmap.get("parameterIndexForExtraction");

        if (languageType == 1) {
            if (parameterOrderIndex.length() > 0) {
                byParameter.add(descriptionFromMap(tmap) + toParamConfigText(parameterOrderIndex));
            }

            if (useReturnForExtraction) {
                byReturn.add(descriptionFromMap(tmap));
            }
        }
    }

    /**
     * Splits at the last '.'. When the text contains no '.', the class part is empty and the
     * result starts with a space.
     */
    private String descriptionFromMap(TMAP tmap) {
        final String fullMethodDescription = tmap.stringValue("fullMethodDescription");
        final String className = extractClassName(fullMethodDescription);
        final String methodDescription = extractMethodDescription(fullMethodDescription);

        return className + " " + methodDescription;
    }

    /**
     * 파일에 advanced option 설정
     */
    private byte[] pendingAdvancedAgentOptions(byte[] b) {
        // The body decodes to a TMAP of option names to values, and each value is staged
        // unchanged, whatever its TYPE.
        TMAP tMap = (TMAP) TypeUtil.next(b, 0);
        Enumeration<String> keys = tMap.keys();

        // PendingConfig를 통해서 pending
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();

            // Unlike setAdvancedOption, this check does not skip keys set from system properties.
            if (AgentConfigIgnoreDef.names.hasName(key) || ConfigCache.containsKeyFromConfigFile(key)) {
                // trace_collection, trace_throwable 은 항상 pending 처리
                if (!"trace_collection".equals(key) && !"trace_throwable".equals(key)) {
                    continue;
                }
            }
            PendingConfig.put(key, tMap.get(key));
        }

        // pending 된 옵션을 저장
        return new BYTE(PendingConfig.save()).toBytes();
    }

    /**
     * Moves every patched entry that is missing from profileList into one restore call. For
     * example, patched {A,B} with profile {B,C} restores [A] and leaves patched as {B}. restore is
     * called even when nothing was removed.
     */
    private void removeProfile(Set<String> patched, Set<String> profileList, int type) {
        Iterator<String> it = patched.iterator();
        while (it.hasNext()) {
            String v = it.next();
            if (!profileList.contains(v)) {
                removeClassList.add(v);
                it.remove();
            }
        }

        PointCutUtil.restore(removeClassList.toArray(new String[0]), type);
        removeClassList.clear();
    }

    /**
     * Skips ignored keys and keys already fixed by the config file or by system properties. Of the
     * remaining keys, only STRINGS values take effect.
     */
    private byte[] setAdvancedOption(byte[] b) {
        TMAP tMap = (TMAP) TypeUtil.next(b, 0);
        Enumeration<String> keys = tMap.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (AgentConfigIgnoreDef.names.hasName(key) || ConfigCache.containsKeyFromConfigFile(key)
                    || ConfigCache.containsKeyFromSystem(key)) {
                continue;
            }

            TYPE t = tMap.get(key);
            setAdvancedOption(t, key);
        }
        // Runs after every key is written, so the modules are applied once per request rather than
        // once per key.
        ConfigCache.setModified(true);
        ModuleManager.apply();
        // Syncs every key in the request, including the keys skipped above.
        executeAdvanceOptionHandler(tMap);

        return restartOptionList.toBytes();
    }

    /**
     * The restart check must come before redefine, because redefine0 and putForCache replace the
     * cached values that effectedRestartOption compares against. Values of any other TYPE are
     * ignored without notice.
     */
    private void setAdvancedOption(TYPE t, String key) {
        if (t instanceof STRINGS) {
            STRINGS value = TypeConverter.toSTRINGS(t);
            if (effectedRestartOption(key, value.value)) {
                restartOptionList.add(TypeConverter.toSTRING(key));
            }
            redefine(key, value.value);
        }
    }

    private void executeAdvanceOptionHandler(TMAP tMap) {
        Enumeration<String> keys = tMap.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            AdvancedOption.sync(key);
        }
    }

    /**
     * Returns only config-file keys that are known agent options and not on the ignore list, each
     * as its list of values.
     */
    private byte[] getAgentOwnConfig() {
        TMAP tmap = new TMAP();

        SimpleProperties configFile = ConfigCache.getConfigFile();

        Enumeration<?> e = configFile.propertyNames();

        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (AgentConfigDef.names.hasName(key) && !AgentConfigIgnoreDef.names.hasName(key)) {
                tmap.put(key, TypeConverter.toSTRINGS(configFile.getPropertyList(key)));
            }
        }

        return tmap.toBytes();
    }

    private byte[] getAppliedConfig() {
        Map<String, TYPE> t = ConfigCache.getCurrentAppliedConfig();
        // The key set is copied to an array first, and each value is then looked up again in the
        // same map.
        String[] configNames = t.keySet().toArray(new String[0]);
        TMAP map = new TMAP();
        for (String config : configNames) {
            map.put(config, t.get(config));
        }
        return map.toBytes();
    }

    /**
     * Returns true only for a restart-listed key that has a non-empty new value and is already
     * cached. That happens when the lengths differ, when a cached non-null value is missing from
     * the new one, or when the cached value is empty. Order is ignored: cached [a,b] with new
     * [b,a] gives false, while new [a] gives true. A key that is not cached gives false.
     */
    private boolean effectedRestartOption(String key, String[] value) {
        if (value != null && value.length > 0 && AgentConfigRestartDef.names.hasName(key)) {
            if (ConfigCache.containsKey(key) && ConfigCache.getValues(key).length > 0) {
                if (value.length != ConfigCache.getValues(key).length) {
                    return true;
                }
                for (String beforeValue : ConfigCache.getValues(key)) {
                    if (beforeValue != null && Arrays.stream(value).noneMatch(beforeValue::equals)) {
                        return true;
                    }
                }
            }
            if (ConfigCache.containsKey(key) && ConfigCache.getValues(key).length == 0) {
                return true;
            }
        }

        // restart 가 필요하지 않은 옵션일 경우
        if (restartOptionList.contains(TypeConverter.toSTRING(key))) {
            // Removes only the first occurrence of the key.
            restartOptionList.remove(restartOptionList.indexOf(TypeConverter.toSTRING(key)));
        }
        return false;
    }

    /**
     * Keys with no redefine type, or type 0, are only cached. Exceptions are logged and not
     * rethrown, so one failing key does not stop the loop in setAdvancedOption. The method is
     * synchronized on this handler, which serializes redefine0's use of classList and
     * appliedClassList.
     */
    private synchronized void redefine(String key, String[] value) {
        try {
            Integer type = (Integer) AgentConfigRedefineDef.names.get(key);
            if (type == null || type == 0) {
                putForCache(key, value);
                return;
            }
            redefine0(type, key, value);
        } catch (Exception e) {
            Logger.info("I001", e);
        }
    }

    /**
     * Works out the difference between the cached and new values. Old values that are absent from
     * the new value are restored, and new values that were not already applied are redefined. For
     * example, old [A,B] and new [B,C] restore [A] and redefine [C]. When the key is not cached,
     * every new value is redefined.
     */
    private void redefine0(int type, String key, String[] value) {
        // 이전값을 지우기
        if (ConfigCache.containsKey(key) && ConfigCache.getValues(key).length > 0) {
            for (String beforeValue : ConfigCache.getValues(key)) {
                if (beforeValue != null) {
                    if (Arrays.stream(value).noneMatch(beforeValue::equals)) {
                        classList.add(beforeValue);
                    } else {
                        appliedClassList.add(beforeValue);
                    }
                }
            }

            // The key is removed before putForCache writes it again.
            ConfigCache.remove(key);
            PointCutUtil.restore(classList.toArray(new String[0]), type);
            classList.clear();
        }

        // 이미 적용된 값을 제외한 새 값만 추가
        for (String v : value) {
            if (!appliedClassList.contains(v)) {
                classList.add(v);
            }
        }

        // cache에 다시 넣어주기
        putForCache(key, value);
        PointCutUtil.redefine(classList.toArray(new String[0]), type);
        classList.clear();
        appliedClassList.clear();
    }

    /**
     * A key set by the config file is never overwritten here, only logged during initialization if
     * it has values. Any other key is cached. If it previously came from the dot config, the
     * change is logged and the new values are written back to that file during initialization.
     */
    private void putForCache(String key, String[] value) {
        String[] before = null;
        if (ConfigCache.containsKeyFromConfigFile(key)) {
            before = ConfigCache.getValues(key);
            if (before.length > 0 && ConfigCache.isInitialize()) {
                Logger.info("I023", String.format("Agent own advanced option is found : %s = %s", key, Arrays.toString(before)));
            }
        } else {
            if (ConfigCache.containsKeyFromDotConfig(key)) {
                before = ConfigCache.getValues(key);
            }
            ConfigCache.put(key, value);
            // These two keys are also dropped from PendingConfig once they are set directly.
            if (key.equals("high_priority_url_for_plc_group")
                    || key.equals("low_priority_url_for_plc_group")) {
                PendingConfig.remove(key);
            }

            if (before != null && before.length > 0 && ConfigCache.isInitialize()) {
                changeOptionHistory(key, before, ConfigCache.getValues(key));
                ConfigCache.getDotConfigFile().put(key, ConfigCache.getValues(key));
            }

            // This key is always written to the dot config file, even when it had no earlier
            // value.
            if (key.equals("jennifer_front_js")) {
                ConfigCache.getDotConfigFile().put(key, ConfigCache.getValues(key));
            }
        }
    }

    /**
     * Compares the Arrays.toString forms, so order counts: [a,b] and [b,a] are logged as a change.
     */
    private void changeOptionHistory(String key, String[] before, String[] after) {
        String beforeString = Arrays.toString(before);
        String afterString = Arrays.toString(after);
        if (before.length != after.length || !beforeString.equals(afterString)) {
            Logger.info("I022", String.format("changed advanced option value : %s, before = %s, after = %s", key, beforeString, afterString));
        }
    }

    /**
     * The order matters. The target sets are filled first, and release compares them with the old
     * patched sets and restores dropped entries. Only after that are the patched sets updated with
     * the request entries and all target entries. The sets are then cleared and the modules
     * applied once.
     */
    private void targetExtractionSetting(byte[] b, Setting s) {
        TLIST tlist = (TLIST) TypeUtil.next(b, 0);

        for (int i = 0; i < tlist.size(); i++) {
            TMAP t = (TMAP) tlist.get(i);

            byte languageType = t.byteValue("languageType");
            boolean useReturnForExtraction = t.boolValue("useReturnForExtraction");
            INTS parameterOrderIndex = (INTS) t.get("parameterIndexForExtraction");

            if (languageType == 1) {
                String description = descriptionFromMap(t);

                if (parameterOrderIndex.length() > 0) {
                    paramList.add(description + toParamConfigText(parameterOrderIndex));
                }

                if (useReturnForExtraction) {
                    returnList.add(description);
                }
            }
        }

        s.release();
        setPatched(tlist, s);

        setPatchedParameterOrder(s, paramList);
        setPatchedReturn(s, returnList);

        paramList.clear();
        returnList.clear();

        ConfigCache.setModified(true);
        ModuleManager.apply();

    }

    /**
     * Derives descriptions from each entry with the same language-type and index rules as
     * targetExtractionSetting, and passes them to the callbacks.
     */
    private void setPatched(TLIST tlist, Setting s) {
        for (int i = 0; i < tlist.size(); i++) {
            TMAP t = (TMAP) tlist.get(i);

            byte languageType = t.byteValue("languageType");
            boolean useReturnForExtraction = t.boolValue("useReturnForExtraction");
            INTS parameterOrderIndex = (INTS) t.get("parameterIndexForExtraction");

            if (languageType == 1) {
                String description = descriptionFromMap(t);

                if (parameterOrderIndex.length() > 0) {
                    s.parameterOrder(description + toParamConfigText(parameterOrderIndex));
                }

                if (useReturnForExtraction) {
                    s.useReturn(description);
                }
            }
        }
    }

    private void setPatchedParameterOrder(Setting s, Set<String> p) {
        for (String p0 : p) {
            s.parameterOrder(p0);
        }
    }

    private void setPatchedReturn(Setting s, Set<String> r) {
        for (String r0 : r) {
            s.useReturn(r0);
        }
    }

    /**
     * Seeds the targets with the config-file values, so entries defined there stay targeted. The
     * callbacks write to the GUID keys and the GUID patched sets, with type 15 for parameters and
     * 14 for return values.
     */
    private byte[] setTargetGuidExtractionSetting(byte[] b) {
        appendFromConfigFile("service_guid_param", paramList);
        appendFromConfigFile("service_guid_return", returnList);

        targetExtractionSetting(b, new Setting() {
            @Override
            public void parameterOrder(String description) {
                patchedGuidParameter.add(description);
            }

            @Override
            public void useReturn(String description) {
                patchedGuidReturn.add(description);
            }

            @Override
            public void release() {
                ConfigCache.put("service_guid_param", paramList.toArray(new String[0]));
                ConfigCache.put("service_guid_return", returnList.toArray(new String[0]));

                apply(patchedGuidParameter, paramList, 15);
                apply(patchedGuidReturn, returnList, 14);
            }
        });

        return new BYTE(true).toBytes();
    }

    /**
     * The same flow as the GUID setting, but using the user-id keys and patched sets with types 17
     * and 18.
     */
    private byte[] setTargetUserIdExtractionSetting(byte[] b) {
        appendFromConfigFile("service_user_param", paramList);
        appendFromConfigFile("service_user_return", returnList);

        targetExtractionSetting(b, new Setting() {

            @Override
            public void parameterOrder(String description) {
                patchedUserIdParameter.add(description);
            }

            @Override
            public void useReturn(String description) {
                patchedUserIdReturn.add(description);
            }

            @Override
            public void release() {
                ConfigCache.put("service_user_param", paramList.toArray(new String[0]));
                ConfigCache.put("service_user_return", returnList.toArray(new String[0]));

                apply(patchedUserIdParameter, paramList, 17);
                apply(patchedUserIdReturn, returnList, 18);
            }
        });

        return new BYTE(true).toBytes();
    }

    /**
     * Does nothing when the sets are equal. Otherwise it restores entries no longer targeted and
     * calls RedefineResolver for the type. New entries are added to patched later, by the Setting
     * callbacks.
     */
    private void apply(Set<String> patched, Set<String> target, int type) {
        if (!patched.equals(target)) {
            removeProfile(patched, target, type);
            RedefineResolver.redefine(type);
        }

    }

    private void appendFromConfigFile(String key, Set<String> list) {
        // Only config-file values are added. Values from other sources are not seeded.
        if (ConfigCache.containsKeyFromConfigFile(key)) {
            list.addAll(Arrays.asList(ConfigCache.getValues(key)));
        }
    }

    /**
     * Returns the text after the last '.', or the whole string when there is no '.'.
     */
    private String extractMethodDescription(String fullMethodDescription) {
        int idx = fullMethodDescription.lastIndexOf('.');
        if (idx != -1) {
            return fullMethodDescription.substring(idx + 1);
        }
        return fullMethodDescription;
    }

    private String extractClassName(String fullMethodDescription) {
        int idx = fullMethodDescription.lastIndexOf('.');
        if (idx != -1) {
            return fullMethodDescription.substring(0, idx);
        }
        return "";
    }

    /**
     * Converts 0-based indices to 1-based text, so [0,2] becomes "{1,3}". An empty index list
     * would give "{}", but callers only pass non-empty ones.
     */
    private String toParamConfigText(INTS parameterIndex) {
        StringBuilder sb = new StringBuilder("{");

        for (int j = 0; j < parameterIndex.length(); j++) {
            if (j > 0) {
                sb.append(",");
            }
            sb.append(parameterIndex.get(j) + 1);
        }

        sb.append("}");

        return sb.toString();
    }
}
