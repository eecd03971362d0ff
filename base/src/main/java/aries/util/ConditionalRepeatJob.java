package aries.util;

/**
 * A job that {@link ManagedScheduler} runs again after a break as long as it asks to.
 */
public interface ConditionalRepeatJob {

    /**
     * @return whether the job is to run again
     */
    boolean runAndGetContinuity();
}
