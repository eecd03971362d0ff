/*
 * Holds configuration changes that have been received but not yet applied, in a concurrent map
 * from option name to either a STRINGS list or a LONG_BYTES raw payload. The String[] put drops
 * values that already match the applied cache, plus a few special keys. applyCurrentPendingConfig
 * sends every entry except the service guid and user keys to the agent config handler as one TMAP,
 * then sends the raw guid and user payloads as separate commands, toggles the dynamic profile from
 * trace_collection, and clears the map. save persists the pending keys through DotConfigHandler,
 * so it writes nothing once apply has cleared the map.
 */
package aries.control.config;

import aries.base.IRequestHandler;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.handler.AgentConfig;
import aries.control.handler.DynamicProfile;
import aries.lang.LONG_BYTES;
import aries.lang.STRINGS;
import aries.lang.TMAP;
import aries.lang.TYPE;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PendingConfig {

    private PendingConfig() {
    }

    /**
     * Shared by all static methods; values are STRINGS for option lists and LONG_BYTES for the raw
     * guid and user payloads.
     */
    private static final Map<String, TYPE> CURRENT_PENDING_CONFIG = new ConcurrentHashMap<String, TYPE>();

    private static final IRequestHandler AGENT_CONFIG_HANDLER = new AgentConfig();
    private static final IRequestHandler DYNAMIC_PROFILE_HANDLER = new DynamicProfile();
    private static final DotConfigHandler DOT_CONFIG_HANDLER = DotConfigHandler.getInstance();

    private static final String PLC_REJECT_TYPE_MESSAGE = "MESSAGE";

    public static boolean existsPendingConfig() {
        // raw service guid/user entries do not count as pending options
        int referenceValue = 0;
        if (CURRENT_PENDING_CONFIG.containsKey("service_guid_raw"))
            referenceValue++;
        if (CURRENT_PENDING_CONFIG.containsKey("service_user_raw"))
            referenceValue++;

        // For example, a map holding service_guid_raw and one other option gives 2 > 1, so pending
        // options exist.
        boolean exist = CURRENT_PENDING_CONFIG.size() > referenceValue;

        if (exist) {
            Logger.info("I001", "exist pending options : ");
            for (Object o : CURRENT_PENDING_CONFIG.entrySet()) {
                Logger.info("I001", "  pending option => " + o.toString());
            }
        }

        return exist;
    }

    public static void remove(String key) {
        CURRENT_PENDING_CONFIG.remove(key);
    }

    public static void put(String key, byte[] value) {
        // A null payload still stores the key, holding an empty LONG_BYTES, instead of removing
        // it.
        CURRENT_PENDING_CONFIG.put(key, value != null ? new LONG_BYTES(value) : new LONG_BYTES());
    }

    /**
     * Only STRINGS values are kept; any other TYPE is silently dropped.
     */
    public static void put(String key, TYPE value) {
        if (value instanceof STRINGS) {
            put(key, TypeConverter.toSTRINGS(value).value);
        }
    }

    public static void put(String key, String[] value) {
        String[] convertedValue = value;
        // The PLC group values are converted before the comparison, so a value that matches the
        // cache after conversion counts as unchanged.
        if (key.equals("high_priority_url_for_plc_group") || key.equals("low_priority_url_for_plc_group")) {
            convertedValue = ConfigCache.convertPlcFormat(value);
        }
        if (sameConfigValue(key, convertedValue)) {
            return;
        }
        // request_reject_type arrives as a name and is compared with the numeric cache form:
        // MESSAGE in any case maps to 0 and anything else to 1, so putting {"message"} while the
        // cache holds {"0"} is dropped.
        if ("request_reject_type".equals(key) && sameConfigValue(convertedValue)) {
            return;
        }
        // Clearing one of these two messages is dropped when the cache already holds a single
        // empty string and the new value is an empty array.
        if ((key.equals("repetitive_call_reject_message") || key.equals("repetitive_call_reject_redirect_url")) && ignoreRepetitive(key, convertedValue)) {
            return;
        }
        if ((key.equals("clienttime_proxy_url") || key.equals("jennifer_front_js"))) {
            return;
        }

        // A null array is stored as an empty STRINGS, so the key still counts as pending.
        CURRENT_PENDING_CONFIG.put(key, convertedValue != null ? TypeConverter.toSTRINGS(convertedValue) : TypeConverter.toSTRINGS());
    }

    private static boolean ignoreRepetitive(String key, String[] value) {
        return isEmptyValue(ConfigCache.getValues(key)) && value != null && value.length == 0;
    }

    private static boolean isEmptyValue(String[] value) {
        return value != null && value.length == 1 && value[0].isEmpty();
    }

    private static boolean sameConfigValue(String key, String[] values) {
        // Arrays.equals treats two nulls as equal, so a null value for a key the cache lacks also
        // counts as unchanged.
        return Arrays.equals(ConfigCache.getValues(key), values);
    }

    private static boolean sameConfigValue(String[] values) {
        // Anything other than exactly one value is always treated as a change.
        if (values.length != 1) {
            return false;
        }
        if (PLC_REJECT_TYPE_MESSAGE.equalsIgnoreCase(values[0])) {
            return sameConfigValue("request_reject_type", new String[]{"0"});
        } else {
            return sameConfigValue("request_reject_type", new String[]{"1"});
        }
    }

    public static byte[] getBytes(String key) {
        TYPE type = CURRENT_PENDING_CONFIG.get(key);
        if (type instanceof LONG_BYTES) {
            return ((LONG_BYTES) type).value;
        }
        // Returns an empty array both when the key is absent and when it holds STRINGS.
        return new byte[0];
    }

    public static String[] getValues(String key) {
        return getValues(key, new String[0]);
    }

    public static String[] getValues(String key, String[] defaultValue) {
        TYPE type = CURRENT_PENDING_CONFIG.get(key);
        if (type instanceof STRINGS) {
            return TypeConverter.toSTRINGS(type).value;
        }
        return defaultValue;
    }

    public static void applyCurrentPendingConfig() {
        // Command 102 carries every pending option except the service guid and user keys,
        // serialized as a single TMAP.
        process(AGENT_CONFIG_HANDLER, new CommandRequest(AGENT_CONFIG_HANDLER.getKey(), (byte) 102, convertMapToTMAP().toBytes()));
        TYPE type = CURRENT_PENDING_CONFIG.get("service_guid_raw");
        // The cast relies on the raw keys being stored only through put(key, byte[]); empty
        // payloads are not sent.
        if (type != null && type.toBytes().length > 0) {
            process(AGENT_CONFIG_HANDLER, new CommandRequest(AGENT_CONFIG_HANDLER.getKey(), (byte) 70, ((LONG_BYTES) type).value));
        }
        type = CURRENT_PENDING_CONFIG.get("service_user_raw");
        if (type != null && type.toBytes().length > 0) {
            process(AGENT_CONFIG_HANDLER, new CommandRequest(AGENT_CONFIG_HANDLER.getKey(), (byte) 80, ((LONG_BYTES) type).value));
        }
        type = CURRENT_PENDING_CONFIG.get("trace_collection");
        if (type instanceof STRINGS) {
            // Only the first value matters: "true" sends command 30, "false" sends 40, and
            // anything else sends nothing.
            String value = TypeConverter.toSTRINGS(type).get(0);

            if ("true".equals(value)) {
                process(DYNAMIC_PROFILE_HANDLER, new CommandRequest(DYNAMIC_PROFILE_HANDLER.getKey(), (byte) 30, new byte[0]));
            } else if ("false".equals(value)) {
                process(DYNAMIC_PROFILE_HANDLER, new CommandRequest(DYNAMIC_PROFILE_HANDLER.getKey(), (byte) 40, new byte[0]));
            }
        }
        // Cleared only after every command has been sent; an exception other than
        // NotAvailableCommandException escapes from process and leaves the map intact.
        CURRENT_PENDING_CONFIG.clear();
    }

    private static void process(IRequestHandler handler, CommandRequest request) {
        try {
            // A NotAvailableCommandException from one command is logged and swallowed, so the
            // remaining commands still run.
            handler.process(request);
        } catch (NotAvailableCommandException e) {
            Logger.debug("I001", e.getMessage(), 10);
        }
    }

    private static TMAP convertMapToTMAP() {
        // Keys are snapshotted first, and each value is looked up again while building the map.
        String[] list = CURRENT_PENDING_CONFIG.keySet().toArray(new String[0]);
        TMAP tmap = new TMAP();
        for (String key : list) {
            if (!allowConvertTarget(key)) {
                continue;
            }
            tmap.put(key, CURRENT_PENDING_CONFIG.get(key));
        }
        return tmap;
    }

    private static boolean allowConvertTarget(String key) {
        // Excludes the param, return and raw forms of both the service guid and the service user.
        return !isServiceGuid(key) && !isServiceUser(key);
    }

    private static boolean isServiceGuid(String key) {
        return key.equals("service_guid_param") || key.equals("service_guid_return") || key.equals("service_guid_raw");
    }

    private static boolean isServiceUser(String key) {
        return key.equals("service_user_param") || key.equals("service_user_return") || key.equals("service_user_raw");
    }

    public static boolean save() {
        // Arrays.asList returns a fixed-size list, which Collections.sort in DotConfigHandler can
        // still reorder.
        return DOT_CONFIG_HANDLER.save(Arrays.asList(CURRENT_PENDING_CONFIG.keySet().toArray(new String[0])), false);
    }

}
