/*
 * Throttles calls to a wrapped IMetricRecorder: process passes the shared PerformanceData to it
 * only when at least interval seconds have passed since the last pass, which is recorded in
 * lastTime, while prepare delegates directly.
 */
package aries.control.recorder;

import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.util.ObjectToStringV2;

/**
 * プロセスメトリクスレコーダの呼び出し周期を管理するプロキシクラス。
 */
public class MetricRecorderProxy {

    private final IMetricRecorder recorder;
    private long lastTime;

    public MetricRecorderProxy(IMetricRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * プロセスメトリクスレコーダの初期化処理を行う。trueを返した場合のみ、このインスタンスは利用可能。
     *
     * @return 使用可能な場合true、そうでないならfalse
     */
    public boolean prepare() {
        return recorder.prepare();
    }

    /**
     * プロセスメトリクスのデータを追加する。
     *
     * @param data プロセスメトリクスのデータを追加する先
     */
    public void process(PerformanceData data) {
        int i = recorder.interval();
        // A negative interval becomes one second, while zero is kept, so every call then forwards.
        if (i < 0) {
            i = 1;
        }
        long now = System.currentTimeMillis();
        if (now - lastTime >= i * 1000L) {
            lastTime = now;
            recorder.process(data);
        }
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
