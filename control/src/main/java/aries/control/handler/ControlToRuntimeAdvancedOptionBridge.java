/*
 * Adapts a runtime module into an AdvancedOptionHandlerV2 that passes each option name to the
 * module's reset.
 */
package aries.control.handler;

import aries.base.IModuleMain;

public class ControlToRuntimeAdvancedOptionBridge {

    private ControlToRuntimeAdvancedOptionBridge() {
    }

    public static AdvancedOptionHandlerV2 create(final IModuleMain runtimeModule) {
        return optionName -> runtimeModule.reset(optionName);
    }
}
