package aries.runtime.marshalldata;

import aries.util.VarargsToString;

/**
 * 브라우저(JENNIFER Front, IMQA)가 보내 온 화면 측정 값 (raw data 23 JENNIFER_FRONT_MEASURE).
 */
public class JenniferFrontMeasureMarshallData {
    public final long transactionId;
    public final int domTime;
    public final int renderTime;
    public final int requestTime;
    public final int responseTime;
    public final int dnsTime;
    public final String appIdOrNull;
    public final String pageLoadIdOrNull;

    public JenniferFrontMeasureMarshallData(long transactionId, int domTime, int renderTime, int requestTime,
            int responseTime, int dnsTime, String appIdOrNull, String pageLoadIdOrNull) {
        this.transactionId = transactionId;
        this.domTime = domTime;
        this.renderTime = renderTime;
        this.requestTime = requestTime;
        this.responseTime = responseTime;
        this.dnsTime = dnsTime;
        this.appIdOrNull = appIdOrNull;
        this.pageLoadIdOrNull = pageLoadIdOrNull;
    }

    @Override
    public String toString() {
        return VarargsToString.toString(transactionId, domTime, renderTime, requestTime, responseTime, dnsTime,
                appIdOrNull, pageLoadIdOrNull);
    }
}
