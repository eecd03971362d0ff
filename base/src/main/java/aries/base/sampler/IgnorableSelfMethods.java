/*
 * Decides whether a sampled thread stack can be skipped because its top frame sits in a known
 * waiting or blocking call. Matching uses the method name alone, so a method of that name in any
 * class counts.
 */
package aries.base.sampler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IgnorableSelfMethods {

    private static final Set<String> nativeMethods = new HashSet<>(
            Arrays.asList("eventLoop", "doAWTRunLoop", "notifyAddrChange0", "wait", "waitFor",
                    "waitForConnect", "waitForEvents", "waitForInterruptibly", "waitForProcessExit",
                    "waitForProcessExit0", "waitForReferencePendingList", "epollWait", "accept0", "notifyPrinterChange",
                    "kevent0", "poll", "poll0", "accept", "accept0", "socketAccept", "socketConnect", "connect0")
    );

    private static boolean isKnownBlocked(StackTraceElement stackTraceElement) {
        return nativeMethods.contains(stackTraceElement.getMethodName());
    }


    public static boolean contains(StackTraceElement[] stackTraceElements) {
        // No frames means nothing is running to sample, so an empty stack is also reported as
        // ignorable.
        if (stackTraceElements.length == 0) {
            return true;
        }

        StackTraceElement runningFrame = stackTraceElements[0];

        return isKnownBlocked(runningFrame);
    }
}
