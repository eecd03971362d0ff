/*
 * Samples, at a configured interval, the call stacks of threads serving transactions chosen for
 * auto profiling, and hands each target to AutoMethodProfiler once the meter no longer tracks its
 * thread. run schedules a repeating job on the profilingMethodSampler executor. Each tick walks
 * MethodSamplingTargetChooser.applicationsToSampling, reads the thread's stack through the
 * ThreadMXBean up to a configured depth, and merges it into the ActiveObject's own stack list. A
 * frame's liveTimeMillis grows by one interval for each sample in which it still appears, so it
 * tracks roughly how long that method stayed on the stack. shutdownNow stops the executor.
 */
package aries.runtime.recorder.method.autoprofiler;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.RuntimeModuleScheduler;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.util.JMXManagementFactory;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ProfilingMethodSampler implements Runnable{
    public static final ProfilingMethodSampler INSTANCE = new ProfilingMethodSampler();
    protected ExecutorService profilingMethodSampler;
    /**
     * Null when the platform bean cannot be obtained; every tick then returns at once, so sampling
     * is effectively off.
     */
    private final ThreadMXBean threadMXBean = JMXManagementFactory.getThreadMXBeanOrNull();

    @Override
    public void run(){
        Logger.info("I031", "Jennifer-ProfilingMethodSampler start");

        // The same configured interval is passed for both timing arguments and is also the amount
        // credited per sample below, so liveTimeMillis counts in whole intervals; the timing
        // arguments are read once, here.
        RuntimeModuleScheduler.INSTANCE.scheduleInfiniteRepeatedJobWithTimeBreak(ConfigCache.getInt("auto_profile_sampling_interval"), ConfigCache.getInt("auto_profile_sampling_interval"), profilingMethodSampler, new Runnable(){
            
            // Update must run before add: a frame added in this pass already starts at one
            // interval, and if it were in the old list during the update pass it would be credited
            // again, giving 2 intervals instead of 1 for a frame first seen now.
            private void processDiffs(List<MethodStackElement> oldStackTrace, StackTraceElement[] newStackTrace) {
                List<MethodStackElement> jenniferNewStackTrace = AutoMethodProfiler.INSTANCE.convertToJenniferNewStack(newStackTrace, 0);
                updateOrRemoveExistJenniferStackTrace(oldStackTrace, jenniferNewStackTrace);
                addNewJenniferStackTrace(oldStackTrace, jenniferNewStackTrace);
            }
            
            private void addNewJenniferStackTrace(List<MethodStackElement> oldStackTrace, List<MethodStackElement> methodNewStackTrace) {
                for (MethodStackElement element : methodNewStackTrace) {
                    // The first reserved service class frame ends the scan, so neither it nor any
                    // frame after it in the converted list is added.
                    if (AutoMethodProfiler.INSTANCE.isReservedServiceClass(element.className)) {
                        break;
                    }
                    // An ignored frame is skipped on its own, and the scan goes on.
                    if(AutoMethodProfiler.INSTANCE.isIgnoreSampling(element.toString())) {
                        continue;
                    }
                    // Membership uses MethodStackElement's equals, so a frame already tracked is
                    // not added twice.
                    if (!oldStackTrace.contains(element)) {
                        Logger.debug("I031", "add=" + element);
                        element.liveTimeMillis = ConfigCache.getInt("auto_profile_sampling_interval");
                        // New frames go to the front; when the list is not a LinkedList, nothing
                        // is inserted.
                        if (oldStackTrace instanceof LinkedList) {
                            ((LinkedList<MethodStackElement>)oldStackTrace).addFirst( element);
                        }
                    }
                }
            }
            
            // Only credits time: each old frame also found in the new sample gains one interval,
            // while frames no longer on the stack keep their total and stay in the list.
            private void updateOrRemoveExistJenniferStackTrace(List<MethodStackElement> oldStackTrace, List<MethodStackElement> jenniferNewStackTrace) {
                for (MethodStackElement methodOldStackElement : oldStackTrace) {
                    if (jenniferNewStackTrace.contains(methodOldStackElement)) {
                        methodOldStackElement.addLiveTimeMillis(ConfigCache.getInt("auto_profile_sampling_interval"));
                    }
                }
            }
            
            @Override
            public void run(){
                // Both checks run on every tick, so turning enable_auto_profile off pauses
                // sampling without cancelling the schedule.
                if (ConfigCache.getBoolean("enable_auto_profile") == false || threadMXBean == null) {
                    return;
                }
                
                Enumeration<ActiveObject> activeObjectsForSampling = MethodSamplingTargetChooser.INSTANCE.applicationsToSampling.elements();

                while (activeObjectsForSampling.hasMoreElements()) {
                    ActiveObject activeObject = activeObjectsForSampling.nextElement();

                    // A thread still known to the meter is sampled; otherwise the target counts as
                    // finished and is profiled.
                    if (ActiveObjectMeter.getInstance().getOrNull(activeObject.thread) != null) {
                        ThreadInfo info = threadMXBean.getThreadInfo(activeObject.thread.getId(), ConfigCache.getInt("auto_profile_sampling_stack_depth"));
                        // getThreadInfo returns null when the thread is no longer alive, so that
                        // target is skipped this round.
                        if (info == null) {
                            continue;
                        }

                        // The first sample only seeds the stack list; diffing starts from the next
                        // tick.
                        if (activeObject.stackTrace == null) {
                            AutoMethodProfiler.INSTANCE.initActiveObjectStackTrace(activeObject, info, 0);
                            continue;
                        }
                        processDiffs(activeObject.stackTrace, info.getStackTrace());
                    } else {
                        // Removing the target from both maps before profiling stops later ticks
                        // from sampling or profiling it again; the candidate map is keyed by the
                        // boxed serviceHash.
                        MethodSamplingTargetChooser.INSTANCE.applicationsToSampling.remove(activeObject.serviceHash);
                        MethodSamplingTargetChooser.INSTANCE.applicationCandidateToSampling.remove(Integer.valueOf(activeObject.serviceHash));

                        if(Logger.isDebug()) Logger.debug("I031", "------- AUTO PROFILING -------");
                        AutoMethodProfiler.INSTANCE.profile(activeObject);
                        if (Logger.isDebug()) {
                            Logger.debug("sampling target=" + MethodSamplingTargetChooser.INSTANCE.applicationsToSampling.size());
                            Logger.debug("sampling candidate=" + MethodSamplingTargetChooser.INSTANCE.applicationCandidateToSampling.size());
                            Logger.debug("sampled target=" + MethodSamplingTargetChooser.INSTANCE.beSampledApplications.size());
                            Logger.debug("I031", "------------------------------");
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Logs the stop even when no executor was set.
     */
    public void shutdownNow(){
        if (profilingMethodSampler != null) {
            profilingMethodSampler.shutdownNow();
        }
        Logger.info("I031", "Jennifer-ProfilingMethodSampler stop");
    }
}
