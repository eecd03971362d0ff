/*
 * Forwards a changed option name to the runtime module when it is one of the options that must
 * stay in sync.
 */
package aries.control.handler;

import aries.base.ModuleManager;

class AdvancedOption {

  static boolean sync(String optionName) {
    if (ControlToRuntimeSyncAdvancedOptions.isRequired(optionName)) {
      // A new bridge around the runtime module is built on each call; the return value tells the
      // caller whether the option was forwarded.
      ControlToRuntimeAdvancedOptionBridge.create(ModuleManager.getRuntimeModule())
              .executeAfterSet(optionName);
      return true;
    }
    return false;
  }
}
