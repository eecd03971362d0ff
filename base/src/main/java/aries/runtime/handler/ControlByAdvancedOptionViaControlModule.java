package aries.runtime.handler;

import aries.base.tracer.AgentText;
import aries.runtime.recorder.db.DataSourceRecorder;

/**
 * Applies in the runtime module what the control module changed (IModuleMain.reset(key)): the reset of the text
 * hashes (AgentTextControl) and the JMX connection options (AdvancedOption.sync).
 * datasource_jmx_server itself reaches the runtime as a command (AgentRuntimeConfigHandler).
 */
public class ControlByAdvancedOptionViaControlModule {

    private static final String CONTROL_KEY_RESET_TEXT_HASH = "RESET_TEXT_HASH";

    private ControlByAdvancedOptionViaControlModule() {
    }

    public static void clear(String key) {
        if (CONTROL_KEY_RESET_TEXT_HASH.equals(key)) {
            AgentText.reset();
        } else if (key.startsWith("jmx_")) {
            DataSourceRecorder.INSTANCE.prepare();
        }
    }
}
