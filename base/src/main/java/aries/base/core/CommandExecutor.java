package aries.base.core;

import aries.runtime.worker.ServiceDumpWorker;

/**
 * Commands that the base module runs on its own, e.g. on an OutOfMemoryError.
 */
public class CommandExecutor {

    private CommandExecutor() {
    }

    /**
     * Write the active transactions and their thread stacks to service_dump_dir.
     */
    public static void dumpActiveTransaction() {
        ServiceDumpWorker.INSTANCE.dump();
    }
}
