/*
 * Holds the process-wide configuration state in static maps and property sets. Raw sources are the
 * dot config, the config file with its previous snapshot, and an embedded set. Loaders copy
 * selected keys from a SimpleProperties source into CURRENT_APPLIED_CONFIG, and once the cache is
 * initialized they log changed values through changeOptionHistory. The typed getters read the
 * applied map and parse it. On a miss or a parse failure, putAndGet writes back and returns a
 * default, preferring the agentConfigValueDef registry over the caller's value. Separate
 * registries hold non-public class and method names, leak-checker ids, URL request settings and
 * parsed PLC groups.
 */
package aries.base.config;

import aries.base.log.Logger;
import aries.lang.STRINGS;
import aries.lang.TYPE;
import aries.util.FieldNameObjectMap;
import aries.util.FieldNameVector;
import aries.util.IntSet;
import aries.util.SimpleHashMap;
import aries.util.SimpleProperties;
import aries.util.StarPatternMatch;
import aries.util.StringKeyHashtable;
import aries.util.StringSet;
import aries.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigCache
{
	/**
	 * Values as applied, each stored as STRINGS, including numbers and booleans, which are kept as
	 * their decimal or "true"/"false" text.
	 */
	private static final Map<String, TYPE> CURRENT_APPLIED_CONFIG = new ConcurrentHashMap<String, TYPE>();
	/**
	 * Parsed objects such as StringSet, cached per key. Only put(String, String[]) and remove drop
	 * an entry here, so the other put overloads leave any cached conversion in place.
	 */
	private static final Map<String, Object> CONVERTED_APPLIED_CONFIG = new ConcurrentHashMap<String, Object>();
	/**
	 * Values set through putForSystem; they are mirrored into CURRENT_APPLIED_CONFIG as well.
	 */
	private static final Map<String, TYPE> CURRENT_SYSTEM_CONFIG = new ConcurrentHashMap<String, TYPE>();
	
	/**
	 * Gates option-change logging in putValue and the advanced-option notice in
	 * loadCacheForDotConfig.
	 */
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
	/**
	 * Set by changeOptionHistory whenever an applied value differs from its previous value.
	 */
	private static final AtomicBoolean IS_MODIFIED = new AtomicBoolean(false);
	/**
	 * Set by storeConfigProperties after the config file contents are replaced.
	 */
	private static final AtomicBoolean MODIFIED_CONFIG_FILE = new AtomicBoolean(false);
	private static final SimpleProperties DOT_CONFIG_FILE = new SimpleProperties();
	private static final SimpleProperties BEFORE_CONFIG_FILE = new SimpleProperties();
	private static final SimpleProperties CONFIG_FILE = new SimpleProperties();
	private static final SimpleProperties EMBEDDED_CONFIG_FILE = new SimpleProperties();

	/**
	 * Maps a class name's hashCode to a StringSet of member names; filled by setNonPublicClass and
	 * setNonPublicMethod.
	 */
	private static final SimpleHashMap nonPublic = new SimpleHashMap(107, 1.0f);

	private static List<StringKeyHashtable> staticCollectionDumpTarget;
	private static String[] urlAdditionalRequestKeys = new String[0];
	/**
	 * Null until set; callers of getUrlAdditionalRequestValuesSize must handle that case.
	 */
	private static int[] urlAdditionalRequestValuesSize = null;

	private static final Map<String, String> leakChecker = new ConcurrentHashMap<String, String>();
	/**
	 * Registry consulted by every putAndGet before the caller's default; it can be replaced
	 * through setAgentConfigValueDef.
	 */
	private static FieldNameObjectMap agentConfigValueDef = AgentBaseConfigValueDef.names;

	private ConfigCache() {}

	public static void setAgentConfigValueDef(FieldNameObjectMap def) {
		agentConfigValueDef = def;
	}
	
	public static boolean isInitialize() {
		return INITIALIZED.get();
	}

	public static void initialize() {
	    initialize(false);
	}
	
	/**
	 * Only a call with always == false sets the flag. Passing true leaves it as it is, and nothing
	 * in this class clears it once set.
	 */
	public static void initialize(boolean always) {
		if(!always && !INITIALIZED.get()) {
			INITIALIZED.set(true);
		}
	}

	public static Map<String, TYPE> getCurrentAppliedConfig()
	{
		return CURRENT_APPLIED_CONFIG;
	}
	
	public static void setModified(boolean modified)
	{
		IS_MODIFIED.set(modified);
	}

	public static boolean isModified()
	{
		return IS_MODIFIED.get();
	}

	public static void storeDotConfigProperties(SimpleProperties prop) {
		DOT_CONFIG_FILE.addAll(prop);
	}

	public static SimpleProperties getDotConfigFile() {
		return DOT_CONFIG_FILE;
	}

	/**
	 * Snapshots the current config file into BEFORE_CONFIG_FILE before replacing it, so the
	 * previous contents stay readable through getBeforeConfigFile.
	 */
	public static void storeConfigProperties(SimpleProperties prop) {
		BEFORE_CONFIG_FILE.clear();
		BEFORE_CONFIG_FILE.addAll(CONFIG_FILE);
		CONFIG_FILE.clear();
		CONFIG_FILE.addAll(prop);
		setModifiedConfigFile(true);
	}
	
	/**
	 * Unlike storeConfigProperties, this merges the current file into BEFORE_CONFIG_FILE without
	 * clearing it. The key is then written to the file, the system map and the applied map in one
	 * step.
	 */
	public static void setConfigProperties(String key, String value, boolean statusUpdate) {
		BEFORE_CONFIG_FILE.addAll(CONFIG_FILE);
		CONFIG_FILE.setProperty(key, value);
		ConfigCache.putForSystem(key, value);

		if(statusUpdate) {
			Logger.info("I001", String.format(" %s : %s", key, value));
		}
	}

	public static boolean modifiedConfigFile()
	{
		return MODIFIED_CONFIG_FILE.get();
	}
	
	public static void setModifiedConfigFile(boolean modified)
	{
		MODIFIED_CONFIG_FILE.set(modified);
	}
	
	public static SimpleProperties getConfigFile()
	{
		return CONFIG_FILE;
	}
	
	public static SimpleProperties getBeforeConfigFile()
	{
		return BEFORE_CONFIG_FILE;
	}
	
	public static SimpleProperties getEmbeddedConfigFile()
	{
		return EMBEDDED_CONFIG_FILE;
	}

	public static String find(String name) {
		return find(name, null);
	}
	
	/**
	 * Returns null when the property is absent or counts as none by StringUtils.isNotNone;
	 * otherwise it returns the trimmed text.
	 */
	public static String find(String name, String defValue) {
		return noneWithTrim(ConfigCache.getConfigFile().getProperty(name, defValue));
	}

	public static String[] findList(String name, String[] defValue) {
		return ConfigCache.getConfigFile().getPropertyList(name, defValue);
	}

	public static boolean containsKeyFromDotConfig(String key) {
		return ConfigCache.getDotConfigFile().containsKey(key);
	}
	
	public static boolean containsKeyFromConfigFile(String key) {
		return ConfigCache.getConfigFile().containsKey(key);
	}
	
	public static boolean containsKeyFromSystem(String key) {
		return CURRENT_SYSTEM_CONFIG.containsKey(key);
	}

	public static boolean containsKey(String key) {
		return CURRENT_APPLIED_CONFIG.containsKey(key);
	}

    /**
     * A null value is stored as an empty STRINGS in both maps rather than being skipped.
     */
    public static void putForSystem(String name, String value)
    {
		CURRENT_SYSTEM_CONFIG.put(name, new STRINGS(value != null ? new String[]{value} : new String[0]));

		put(name, value);
	}

	public static void put(String name, boolean value) {
		CURRENT_APPLIED_CONFIG.put(name, new STRINGS(new String[]{String.valueOf(value)}));
	}

	public static void put(String name, int value) {
		CURRENT_APPLIED_CONFIG.put(name, new STRINGS(new String[]{String.valueOf(value)}));
	}

	public static void put(String name, long value) {
		CURRENT_APPLIED_CONFIG.put(name, new STRINGS(new String[]{String.valueOf(value)}));
	}

	public static void put(String name, String value) {
		CURRENT_APPLIED_CONFIG.put(name, new STRINGS(value != null ? new String[]{value} : new String[0]));
	}

	public static void put(String name, String value, String def) {
		// Falls back to def when value counts as none. For example, put("k", "", "10") stores
		// "10".
		CURRENT_APPLIED_CONFIG.put(name, new STRINGS(StringUtils.isNotNone(value) ? new String[]{value} : new String[]{def}));
	}

	public static void put(String name, String value, boolean def) {
		put(name, value, String.valueOf(def));
	}

	public static void put(String name, String value, byte def) {
		put(name, value, String.valueOf(def));
	}

	/**
	 * The two PLC group keys are reformatted through convertPlcFormat so that getPlcGroup later
	 * sees one line per group. A null or empty array for those keys becomes an empty STRINGS.
	 */
	private static STRINGS checkValue(String name, String[] value)
	{
		if(name.equals("high_priority_url_for_plc_group") || name.equals("low_priority_url_for_plc_group"))
		{
			return value != null && value.length > 0 ? new STRINGS(convertPlcFormat(value)) : new STRINGS();
		}
		else
		{
			return new STRINGS(value);
		}
	}
	
	public static void put(String name, String[] value)
	{
		CURRENT_APPLIED_CONFIG.put(name, checkValue(name, value));
		CONVERTED_APPLIED_CONFIG.remove(name);
	}
	
	public static void remove(String name) {
		CURRENT_APPLIED_CONFIG.remove(name);
		CONVERTED_APPLIED_CONFIG.remove(name);
	}
	
	public static String getValue(String name) {
		return getValue(name, "");
	}

	/**
	 * Returns the trimmed first element of the stored STRINGS. If the key is missing, holds an
	 * empty STRINGS or holds another TYPE, putAndGet stores and returns the registry default or
	 * def.
	 */
	public static String getValue(String name, String def) {
		TYPE type = CURRENT_APPLIED_CONFIG.get(name);
		if(type instanceof STRINGS) {
			STRINGS strings = (STRINGS)type;
			if(!strings.isEmpty())
			{
				return StringUtils.trim(strings.value[0]);
			}
		}
		
		return putAndGet(name, def);
	}
	
	public static StringKeyHashtable getHashtableForValues(String name) {
		return parseOrder(getValues(name));
	}

	/**
	 * Each token is split on the brace characters, so "id{val}" gives key "id" and value "val",
	 * and a lone "id" maps to null. Tokens are walked from last to first, so for a repeated key
	 * the earlier token's put runs last. A token that throws is logged and skipped.
	 */
	private static StringKeyHashtable parseOrder(String[] tokens) {
		StringKeyHashtable order = new StringKeyHashtable(11, 1.0f);

		for(int i = tokens.length - 1; i >= 0; i--) {
			try {
				String[] value = StringUtils.token(tokens[i], "{}");
				if(StringUtils.isNotNone(value)) {
					order.put(value[0], value.length>1 ? value[1] : null);
				}
			} catch(Exception e) {
				Logger.info("I001", "param order parse error = " + tokens[i]);
			}
		}

		return order;
	}

	public static String[] getValues(String name) {
		return getValues(name, new String[0]);
	}
	
	/**
	 * Returns the stored array as held by STRINGS, with no trimming; def is used only when nothing
	 * of type STRINGS is stored.
	 */
	public static String[] getValues(String name, String[] def) {
		TYPE type = CURRENT_APPLIED_CONFIG.get(name);
		if(type instanceof STRINGS)
		{
			return ((STRINGS)type).value;
		}

		return putAndGet(name, def);
	}

	public static byte getByte(String name) {
		return getByte(name, (byte)-1);
	}
	
	/**
	 * An empty value, or one that fails Byte.parseByte, falls through to putAndGet. That call
	 * overwrites the stored text with the default, so a value like "abc" is replaced after the
	 * first read.
	 */
	public static byte getByte(String name, byte def) {
		try {
			String value = getValue(name);
			if(null != value && !value.isEmpty())
			{
				return Byte.parseByte(value);
			}
		} catch(Exception e) {
			Logger.debug("I001", e);
		}
		
		return putAndGet(name, def);
	}

	public static short getShort(String name) {
		return getShort(name, (short)-1);
	}
	
	/**
	 * Only positive results are accepted: "0" or "-5" fall back to the registry default or def,
	 * just as unparsable text does.
	 */
	public static short getShort(String name, short def) {
		try {
			String value = getValue(name);
			if(null != value && !value.isEmpty())
			{
				short s = Short.parseShort(value);
				if(s>0) return s;
			}
		} catch(Exception e) {
			Logger.debug("I001", e);
		}
		
		return putAndGet(name, def);
	}

	public static int getInt(String name) {
		return getInt(name, -1);
	}
	
	public static int getInt(String name, int def) {
		try {
			String value = getValue(name);
			if(null != value && !value.isEmpty())
			{
				return Integer.parseInt(value);
			}
		} catch(Exception e) {
			Logger.debug("I001", e);
		}
		
		return putAndGet(name, def);
	}

	public static long getLong(String name) {
		return getLong(name, -1);
	}
	
	public static long getLong(String name,long def) {
		try {
			String value = getValue(name);
			if(null != value && !value.isEmpty())
			{
				return Long.parseLong(value);
			}
		} catch(Exception e) {
			Logger.debug("I001", e);
		}
		
		return putAndGet(name, def);
	}

	public static boolean getBoolean(String name) {
		return getBoolean(name, false);
	}
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any case, so any other non-empty text
	 * such as "yes" returns false rather than the default.
	 */
	public static boolean getBoolean(String name, boolean def) {
		try {
			String value = getValue(name);
			if(null != value && !value.isEmpty())
			{
				return Boolean.parseBoolean(value);
			}
		} catch(Exception e) {
			Logger.debug("I001", e);
		}
		
		return putAndGet(name, def);
	}

	public static StringSet getStringSet(String name) {
		return getStringSet(name, new StringSet());
	}

	public static StringSet getStringSet(String name, StringSet def) {
		return getStringSet(name, def, false);
	}
	
	/**
	 * A cached StringSet is returned as is, even if it was built with a different replace flag.
	 * With replace set, dots become slashes, so "a.b.C" is stored as "a/b/C".
	 */
	public static StringSet getStringSet(String name, StringSet def, boolean replace) {
		Object cache = CONVERTED_APPLIED_CONFIG.get(name);
		if(cache instanceof StringSet) {
			return (StringSet)cache;
		}
		
		String[] values = getValues(name);
		if(values == null || values.length == 0) {
			return putAndGet(name, def);
		}
		
		try {
			StringSet set = new StringSet();
			for(int i = 0; i < values.length; i++) {
				set.put(replace ? values[i].replace('.', '/') : values[i]);
			}
			CONVERTED_APPLIED_CONFIG.put(name, set);
			return set;
		} catch(Exception e) {
			Logger.debug("I001", e);
		}
		return putAndGet(name, def);
	}

	public static StringSet getStringTokenSet(String name, String delim) { 
		return getStringTokenSet(name, delim, new StringSet());
	}

	/**
	 * Every stored element is tokenized on delim and all pieces go into one set. For example, with
	 * delim "," the values {"a,b", "c"} give {a, b, c}. The result shares the conversion cache
	 * with getStringSet under the same key.
	 */
	private static StringSet getStringTokenSet(String name, String delim, StringSet def) {
		Object cache = CONVERTED_APPLIED_CONFIG.get(name);
		if(cache instanceof StringSet) {
			return (StringSet)cache;
		}
		
		String[] values = getValues(name);
		if(values == null || values.length == 0) {
			return putAndGet(name, def);
		}
		
		try {
			StringSet set = new StringSet();
			for(int i = 0; i < values.length; i++) {
				String[] ss = StringUtils.token(values[i], delim);
				for(int j = 0; j < ss.length; j++) {
					set.put(ss[j]);
				}
			}
			CONVERTED_APPLIED_CONFIG.put(name, set);
			return set;
		} catch(Exception e) {
			Logger.debug("I001", e);
		}
		return putAndGet(name, def);
	}

	/**
	 * The registry entry wins only when it is a Byte. For example, if the registry holds Byte 3,
	 * getByte("k") stores and returns 3 instead of -1. The boxed value unboxes into the int
	 * overload of put, so it is stored as decimal text.
	 */
	private static byte putAndGet(String name, byte def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof Byte) {
			put(name, (Byte)result);
			return (Byte)result;
		}

		put(name, def);
		return def;
	}

	private static boolean putAndGet(String name, boolean def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof Boolean) {
			put(name, (Boolean)result);
			return (Boolean)result;
		}

		put(name, def);
		return def;
	}
	
	private static short putAndGet(String name, short def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof Short) {
			put(name, (Short)result);
			return (Short)result;
		}

		put(name, def);
		return def;
	}

	private static int putAndGet(String name, int def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof Integer) {
			put(name, (Integer)result);
			return (Integer)result;
		}

		put(name, def);
		return def;
	}

	private static long putAndGet(String name, long def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof Long) {
			put(name, (Long)result);
			return (Long)result;
		}

		put(name, def);
		return def;
	}
	
	private static String putAndGet(String name, String def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof String) {
			put(name, (String)result);
			return (String)result;
		}

		put(name, def);
		return def;
	}
	
	/**
	 * Unlike the scalar overloads, this goes through put(String, String[]), so the PLC
	 * reformatting in checkValue applies and any converted cache entry is dropped.
	 */
	private static String[] putAndGet(String name, String[] def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof String[]) {
			put(name, (String[])result);
			return (String[])result;
		}

		put(name, def);
		return def;
	}
	
	/**
	 * Writes only to the converted cache. CURRENT_APPLIED_CONFIG is left unchanged, so getValues
	 * still reports nothing for the key.
	 */
	private static StringSet putAndGet(String name, StringSet def) {
		Object result = agentConfigValueDef.getName(name);
		if(result instanceof StringSet) {
			CONVERTED_APPLIED_CONFIG.put(name, result);
			return (StringSet)result;
		}

		CONVERTED_APPLIED_CONFIG.put(name, def);
		return def;
	}

	public static SimpleHashMap getNonPublic() {
		return nonPublic;
	}

	public static void setNonPublicClass(String className) {
		setNonPublicClass(new String[] { className });
	}

	/**
	 * Each class name registers its hashCode with an empty member set. An exception stops the
	 * remaining entries and is logged.
	 */
	public static void setNonPublicClass(String[] classlist) {
		if((classlist == null) || (classlist.length == 0))
		{
			return;
		}

		try {
			for(String nonpublic : classlist) {
				setNonPublic(nonpublic.hashCode());
			}
		} catch(Exception e) {
			Logger.info("I001","non_public_class config init[1]:" + e.getMessage());
		}
	}

	/**
	 * Each entry is split at its last dot into owner and member. For example, "a.B.run" adds "run"
	 * under "a.B".hashCode(). Entries with no dot, or a dot at position 0, are skipped.
	 */
	public static void setNonPublicMethod(String[] methods) {
		if((methods == null) || (methods.length == 0)) {
			return;
		}

		try {
			for(String nonpublic : methods) {
				int index = nonpublic.lastIndexOf('.');
				if(index <= 0 || index + 1 > nonpublic.length())
				{
					continue;
				}
				StringSet ss = setNonPublic(nonpublic.substring(0,index).hashCode());
				ss.put(nonpublic.substring(index + 1));
			}
		} catch(Exception e) {
			Logger.info("I001","non_public_member config init[2]: " + e);
		}
	}

	/**
	 * Returns the existing set for the hash, or creates and registers an empty one, so repeated
	 * names share a single set.
	 */
	private static StringSet setNonPublic(int key) {
		StringSet set = (StringSet)getNonPublic().get(key);
		if(set == null) {
			set = new StringSet(10,0.7f);
			getNonPublic().put(key,set);
		}
		return set;
	}

	public static void setStaticCollectionDumpTarget(List<StringKeyHashtable> targetList) {
		staticCollectionDumpTarget = targetList;
	}

	public static List<StringKeyHashtable> getStaticCollectionDumpTarget() {
		return staticCollectionDumpTarget;
	}

	public static void setUrlAdditionalRequest(String[] keys, int[] count) {
		urlAdditionalRequestKeys = keys;
		urlAdditionalRequestValuesSize = count;
	}

	public static void setUrlAdditionalRequestKeys(String[] keys) {
		urlAdditionalRequestKeys = keys;
	}

	public static void setUrlAdditionalRequestValues(int[] count) {
		urlAdditionalRequestValuesSize = count;
	}

	public static String[] getUrlAdditionalRequestKeys() {
		return urlAdditionalRequestKeys;
	}

	public static int[] getUrlAdditionalRequestValuesSize() {
		return urlAdditionalRequestValuesSize;
	}

	/**
	 * Pairs are matched by index, so ids must be at least as long as pair or the loop throws.
	 */
	public static void setLeakChecker(String[] pair, String[] ids) {
		for(int i = 0; i < pair.length; i++) {
			leakChecker.put(pair[i], ids[i]);
		}
	}

	public static String getLeakCheckerIdOrNull(String key) {
		return leakChecker.get(key);
	}

	private static String getValue(SimpleProperties agentConfig, String name) {
		return agentConfig.getProperty(name);
	}
	
	private static String getValue(SimpleProperties agentConfig, String name, String def) {
		return agentConfig.getProperty(name, def);
	}

	private static String[] getValues(SimpleProperties agentConfig, String name, String[] def) {
		return agentConfig.getPropertyList(name, def);
	}
	
	/**
	 * These private overloads read straight from the given SimpleProperties and return def on a
	 * missing, empty or unparsable value. Unlike the public getters, they log nothing and write
	 * nothing back.
	 */
	private static byte getByte(SimpleProperties agentConfig, String name, byte def) {
		try {
			String value = getValue(agentConfig, name);
			if(null == value || value.isEmpty())
			{
				return def;
			}
			return Byte.parseByte(value);
		} catch(Exception e) {
			return def;
		}
	}
	
	private static boolean getBoolean(SimpleProperties agentConfig, String name, boolean def) {
		try {
			String value = getValue(agentConfig, name);
			if(null == value || value.isEmpty())
			{
				return def;
			}
			return Boolean.parseBoolean(value);
		} catch(Exception e) {
			return def;
		}
	}

	private static int getInt(SimpleProperties agentConfig, String name, int def) {
		try {
			String value = getValue(agentConfig, name);
			if(null == value || value.isEmpty())
			{
				return def;
			}
			return Integer.parseInt(value);
		} catch(Exception e) {
			return def;
		}
	}
	
	private static long getLong(SimpleProperties agentConfig, String name,long def) {
		try {
			String value = getValue(agentConfig, name);
			if(null == value || value.isEmpty())
			{
				return def;
			}
			return Long.parseLong(value);
		} catch(Exception e) {
			return def;
		}
	}

	/**
	 * Captures the applied values before overwriting. A difference is reported only when history
	 * is requested and the cache is initialized.
	 */
	private static void putValue(String name, SimpleProperties system, Object defValue, boolean history) {
		String[] before = getValues(name);
		putValue(name, system, defValue);
		if(before != null && history && isInitialize())
		{
			changeOptionHistory(name, before, getValues(name));
		}
	}
	
	/**
	 * The runtime type of the registry default chooses the parser. For StringSet, IntSet and List
	 * defaults, the source's list is stored with a null default. Numeric and boolean values are
	 * stored as text, and any unknown default type is read as a plain string with a null default.
	 */
	private static void putValue(String name, SimpleProperties system, Object defValue) {
		if(defValue instanceof String)
		{
			put(name, getValue(system, name, (String)defValue));
		}
		else if(defValue instanceof String[])
		{
			put(name, getValues(system, name, (String[])defValue));
		}
		else if(defValue instanceof StringSet)
		{
			put(name, getValues(system, name, null));
		}
		else if(defValue instanceof IntSet)
		{
			put(name, getValues(system, name, null));
		}
		else if(defValue instanceof List)
		{
			put(name, getValues(system, name, null));
		}
		else if(defValue instanceof Byte)
		{
			put(name, getByte(system, name, ((Byte)defValue).byteValue()));
		}
		else if(defValue instanceof Boolean)
		{
			put(name, getBoolean(system, name, ((Boolean)defValue).booleanValue()));
		}
		else if(defValue instanceof Integer)
		{
			put(name, getInt(system, name, ((Integer)defValue).intValue()));
		}
		else if(defValue instanceof Long)
		{
			put(name, getLong(system, name, ((Long)defValue).longValue()));
		}
		else
		{
			put(name, getValue(system, name, null));
		}
	}
	
	/**
	 * Stores the default itself without consulting any source. IntSet and List defaults become
	 * empty arrays, and an unknown or null default becomes the empty string.
	 */
	private static void putValue(String name, Object defValue) {
		if(defValue instanceof String)
		{
			put(name, (String)defValue);
		}
		else if(defValue instanceof String[])
		{
			put(name, (String[])defValue);
		}
		else if(defValue instanceof StringSet)
		{
			put(name, (((StringSet)defValue).toStrings()));
		}
		else if(defValue instanceof IntSet)
		{
			put(name, new String[0]);
		}
		else if(defValue instanceof List)
		{
			put(name, new String[0]);
		}
		else if(defValue instanceof Byte)
		{
			put(name, ((Byte)defValue).byteValue());
		}
		else if(defValue instanceof Boolean)
		{
			put(name, ((Boolean)defValue).booleanValue());
		}
		else if(defValue instanceof Integer)
		{
			put(name, ((Integer)defValue).intValue());
		}
		else if(defValue instanceof Long)
		{
			put(name, ((Long)defValue).longValue());
		}
		else
		{
			put(name,"");
		}
	}

	/**
	 * Applies the registry default for every listed field name, whether or not a value already
	 * exists.
	 */
	public static void loadCacheForConfigFile(FieldNameVector fieldNames, FieldNameObjectMap fieldNameObjectMap) {
		for(int i =0; i < fieldNames.size(); i++)
		{
			String key = fieldNames.get(i);
			putValue(key,fieldNameObjectMap.getName(key));
		}
	}

	public static void loadCacheForConfigFile(SimpleProperties system, FieldNameVector fieldNames, FieldNameObjectMap fieldNameObjectMap, boolean useManager, boolean history) {
		for(int i =0; i < fieldNames.size(); i++)
		{
			String key = fieldNames.get(i);
			// A key is taken from system only if system has it and either the config file also
			// defines it or useManager is set.
			if((system.containsKey(key) && ConfigCache.containsKeyFromConfigFile(key)) || (system.containsKey(key) && useManager))
			{
				putValue(key, system, fieldNameObjectMap.getName(key), history);
			}
			
		}
	}

	public static void loadCacheForDotConfig(SimpleProperties system, FieldNameVector fieldNames, FieldNameVector ignoreList, FieldNameObjectMap fieldNameObjectMap, boolean useManager, boolean history) {
		for(int i =0; i < fieldNames.size(); i++)
		{
			String key = fieldNames.get(i);
			// Without useManager, a key defined in the config file and not in ignoreList keeps its
			// config-file value. Such keys are only reported, and only when non-empty and
			// initialized.
			if(!useManager && ConfigCache.containsKeyFromConfigFile(key) && (ignoreList == null || !ignoreList.hasName(key)))
			{
				String[] configFileValue = getValues(key);
				if(configFileValue.length > 0 && isInitialize())
				{
					Logger.info("I023", "Agent own advanced option is found : " + key + " = " + Arrays.toString(configFileValue));
				}
			}
			else if(system.containsKey(key) && ConfigCache.containsKeyFromDotConfig(key))
			{
				putValue(key, system, fieldNameObjectMap.getName(key), history);
			}
		}
	}

	public static void loadCacheForDotConfig(FieldNameVector fieldNames, FieldNameObjectMap fieldNameObjectMap, FieldNameVector ignoreList) {
		for(int i =0; i < fieldNames.size(); i++)
		{
			String key = fieldNames.get(i);
			// Fills registry defaults only for keys the config file does not define and ignoreList
			// does not exclude.
			if(!ConfigCache.containsKeyFromConfigFile(key) && (ignoreList == null || !ignoreList.hasName(key)))
			{
				putValue(key, fieldNameObjectMap.getName(key));
			}
		}
	}

	private static void changeOptionHistory(String name, String[] before, String[] after) {
		String configFileValues = Arrays.toString(before);
		String dotConfigValues = Arrays.toString(after);

		// Compares the printed array forms. For example, before [10] and after [20] differ, so the
		// change is logged and the modified flag is set.
		if((before.length != after.length) || !configFileValues.equals(dotConfigValues))
		{
			Logger.info("I021", String.format("changed option value : %s, before = %s, after = %s", name, configFileValues, dotConfigValues));
			ConfigCache.setModified(true);

			//Log Level
			changeLogLevel(name);
		}
	}
	
	private static void changeLogLevel(String name) {
		if(name != null && name.equals("log_level"))
		{
			// Re-reads the newly applied value; a missing or invalid value yields the getByte
			// default of -1.
			Logger.setLevel(ConfigCache.getByte("log_level"));
		}
	}

	private static String noneWithTrim(String str) {
		if(StringUtils.isNotNone(str)) {
			return str.trim();
		}
		return null;
	}

	/**
	 * Each line must read "<group> <count> <pattern>...". For example, "3 2 /a* /b*" gives group 3
	 * with two StarPatternMatch objects. Lines with two or fewer tokens are skipped, and a
	 * non-numeric group or count, or a count above the number of patterns present, throws to the
	 * caller.
	 */
	public static List<PLCObject> getPlcGroup(String key) {
		List<PLCObject> plcObjectList = new ArrayList<PLCObject>();
		String[] plc = ConfigCache.getValues(key, new String[0]);

		for(int i = 0; i < plc.length; i++) {
			String[] plcArr = StringUtils.token(plc[i], " ");

			if (plcArr.length > 2) {
				int patternSize = Integer.parseInt(plcArr[1]);

				StarPatternMatch[] spm = new StarPatternMatch[patternSize];
				for(int k = 0; k < patternSize; k++) {
					spm[k] = new StarPatternMatch(plcArr[k+2]);
				}
				PLCObject plcObj = new PLCObject(Integer.parseInt(plcArr[0]), spm);
				plcObjectList.add(plcObj);
            }
        }

		return plcObjectList;
    }

	// An entry of "<group> <count>" is joined with the following <count> entries into one line
	public static String[] convertPlcFormat(String[] plc) {
		if ( (plc == null) || (plc.length < 1) )
			return new String[0];

		List<String> tmpList = new ArrayList<String>();

		// For example, {"1 2", "a*", "b*", "2 1 c*"} becomes {"1 2 a* b*", "2 1 c*"}. Single-token
		// lines are dropped, and the count must not exceed the entries that follow, or indexing
		// throws.
		for (int i = 0; i < plc.length; i++) {
			String[] plcArr = StringUtils.token(plc[i], " ");

			if (plcArr.length == 2) {
				StringBuilder tmpStr = new StringBuilder();
				tmpStr.append(plc[i]);
				int j = 0;
				int len = Integer.parseInt(plcArr[1]);

				while (j < len) {
					tmpStr.append(" ");
					tmpStr.append(plc[i + j + 1]);
					j++;
				}

				tmpList.add(tmpStr.toString());
				// Skips the entries just joined. The loop's own increment then moves to the entry
				// after them.
				i = i + j;
			}

			if (plcArr.length > 2) {
				tmpList.add(plc[i]);
			}
		}

		return tmpList.toArray(new String[0]);
	}
}
