/*
 * Lists the control-side advanced options whose changes must also be applied in the runtime, and
 * isRequired answers by exact membership in that fixed list.
 */
package aries.control.handler;

import java.util.Arrays;
import java.util.List;

class ControlToRuntimeSyncAdvancedOptions {

    /*
     * 변경 시 runtime에도 반영되어야 하는 control의 advanced option 목록.
     */
    static final List<String> OPTIONS = Arrays.asList(
            "datasource_jmx_server",
            "jmx_host",
            "jmx_ip",
            "jmx_port",
            "jmx_user",
            "jmx_password",
            "jmx_server_name_for_jeus",
            "repetitive_call_allowed_ip_address",
            "repetitive_call_blocked_ip_address",
            "enable_repetitive_call_observation"
    );

    private ControlToRuntimeSyncAdvancedOptions() {
    }

    /**
     * List.contains compares with equals, so a differently cased name or null returns false.
     */
    static boolean isRequired(String optionName) {
        return OPTIONS.contains(optionName);
    }
}
