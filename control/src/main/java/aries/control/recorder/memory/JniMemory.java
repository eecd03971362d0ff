/*
 * Reads system and process memory through JNIWrapper, gated by the enable_collect_system_resource
 * setting.
 */
package aries.control.recorder.memory;

import aries.base.config.ConfigCache;
import aries.control.jni.JNIWrapper;

public class JniMemory implements IMemory {
    @Override
    public long getSysMem() {
        // With the setting off, every reading returns 0 without calling native code. The setting
        // is checked again on each call.
        if (!ConfigCache.getBoolean("enable_collect_system_resource")) {
            return 0;
        }
        return JNIWrapper.getSysMem();
    }

    @Override
    public long getSysFreeMem() {
        if (!ConfigCache.getBoolean("enable_collect_system_resource")) {
            return 0;
        }
        return JNIWrapper.getSysFreeMem();
    }

    @Override
    public long getProcMem() {
        if (!ConfigCache.getBoolean("enable_collect_system_resource")) {
            return 0;
        }
        return JNIWrapper.getProcMem();
    }
}
