/*
 * Contract for CPU readers; SystemCpu discards negative results.
 */
package aries.control.recorder.cpu;

public interface ICPU {

    float getProcessCPU();

    float getSystemCPU(float[] detail);

}
