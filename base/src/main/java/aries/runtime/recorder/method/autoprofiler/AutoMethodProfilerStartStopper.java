package aries.runtime.recorder.method.autoprofiler;

import aries.base.ErrorRaiser;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.RuntimeModuleThreadFactory;

import java.util.concurrent.Executors;

/**
 * enable_auto_profile 에 따라 메소드 샘플러를 켜고 끄며, 켜져 있는 동안
 * auto_profile_transaction_check_interval 마다 샘플링 대상을 고른다.
 * 샘플링 기록은 auto_profile_history_clear_interval 마다 지운다.
 */
public class AutoMethodProfilerStartStopper implements Runnable {
    public static final AutoMethodProfilerStartStopper INSTANCE = new AutoMethodProfilerStartStopper();

    private boolean started = false;
    private long lastHistoryClearTime = System.currentTimeMillis();

    private AutoMethodProfilerStartStopper() {
    }

    @Override
    public void run() {
        Logger.info("I010", Thread.currentThread().getName() + " start");

        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (ConfigCache.getBoolean("enable_auto_profile")) {
                    startSampler();
                    MethodSamplingTargetChooser.INSTANCE.choose();
                    clearHistory();
                } else {
                    stopSampler();
                }
                Thread.sleep(ConfigCache.getInt("auto_profile_transaction_check_interval"));
            } catch (InterruptedException interruptedException) {
                Logger.trace("I010", Thread.currentThread().getName() + " " + interruptedException.getMessage());
                Thread.currentThread().interrupt();
            } catch (Throwable throwable) {
                ErrorRaiser.raise(Thread.currentThread(), throwable, true);
            }
        }

        stopSampler();
        Logger.info("I010", Thread.currentThread().getName() + " stop");
    }

    private void startSampler() {
        if (started) {
            return;
        }
        started = true;
        ProfilingMethodSampler.INSTANCE.profilingMethodSampler = Executors.newSingleThreadExecutor(
                RuntimeModuleThreadFactory.createFactory("Jennifer-ProfilingMethodSampler", 5));
        ProfilingMethodSampler.INSTANCE.run();
    }

    private void stopSampler() {
        if (!started) {
            return;
        }
        started = false;
        ProfilingMethodSampler.INSTANCE.shutdownNow();
        MethodSamplingTargetChooser.INSTANCE.clear();
    }

    private void clearHistory() {
        final long now = System.currentTimeMillis();
        if (now - lastHistoryClearTime >= ConfigCache.getLong("auto_profile_history_clear_interval")) {
            lastHistoryClearTime = now;
            MethodSamplingTargetChooser.INSTANCE.beSampledApplications.clear();
        }
    }
}
