package aries.runtime.recorder.method.autoprofiler;

import aries.base.config.ConfigCache;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;

import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * auto_profile_transaction_elapsed_time 보다 오래 걸리는 트랜잭션을 서비스마다 하나씩 샘플링 대상으로 고른다.
 * 이미 샘플링한 서비스는 기록이 지워질 때까지 다시 고르지 않고, 동시에 고르는 서비스 수는 auto_profile_queue_size 까지이다.
 */
public class MethodSamplingTargetChooser {
    public static final MethodSamplingTargetChooser INSTANCE = new MethodSamplingTargetChooser();

    /** 샘플링 중인 트랜잭션 (서비스 해시 → 트랜잭션) */
    public final ConcurrentHashMap<Integer, ActiveObject> applicationsToSampling = new ConcurrentHashMap<Integer, ActiveObject>();
    /** 샘플링 중인 서비스 해시 */
    public final List<Integer> applicationCandidateToSampling = new CopyOnWriteArrayList<Integer>();
    /** 샘플링을 마친 서비스 해시 */
    public final Set<Integer> beSampledApplications = ConcurrentHashMap.newKeySet();

    private MethodSamplingTargetChooser() {
    }

    void choose() {
        final long now = System.currentTimeMillis();
        final long elapsedTime = ConfigCache.getLong("auto_profile_transaction_elapsed_time");
        final int queueSize = ConfigCache.getInt("auto_profile_queue_size");

        final Enumeration<?> activeObjects = ActiveObjectMeter.getInstance().elements();
        while (activeObjects.hasMoreElements()) {
            final ActiveObject activeObject = (ActiveObject) activeObjects.nextElement();
            final Integer serviceHash = activeObject.serviceHash;
            if (now - activeObject.startTime < elapsedTime || activeObject.thread == null
                    || beSampledApplications.contains(serviceHash) || applicationCandidateToSampling.contains(serviceHash)
                    || applicationCandidateToSampling.size() >= queueSize) {
                continue;
            }
            applicationCandidateToSampling.add(serviceHash);
            applicationsToSampling.put(serviceHash, activeObject);
        }
    }

    void clear() {
        applicationsToSampling.clear();
        applicationCandidateToSampling.clear();
    }
}
