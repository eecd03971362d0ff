/*
 * Accepts one thread's management info for delivery elsewhere.
 */
package aries.base.sampler;

import java.lang.management.ThreadInfo;

public interface StackTraceSender {

    void send(ThreadInfo threadInfo);
}
