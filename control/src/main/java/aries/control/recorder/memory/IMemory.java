/*
 * System and process memory readings, implemented via JMX, JNI or status files.
 */
package aries.control.recorder.memory;

public interface IMemory {
    long getSysMem();

    long getSysFreeMem();

    long getProcMem();
}
