package aries.runtime.tracer.service.repetitiveinvocation;

import aries.base.config.ConfigCache;
import aries.core.ActiveServiceStatusCodeDef;
import aries.runtime.tracer.ActiveObjectSafeAccessor;
import aries.util.IpUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 같은 클라이언트 IP (repetitive_call_check_only_same_url_call 이면 IP 와 URL) 의 호출 횟수를
 * repetitive_call_check_second_time 초 단위로 세어, repetitive_call_limit_count 를 넘거나
 * 차단 IP 이면 거부 결과를 돌려주고 현재 트랜잭션에 반복 호출 거부(상태 23, 에러 1023)를 표시한다.
 */
public class RepetitiveCallObserver {
    public static final byte UNKNOWN_CLIENT = 0;
    public static final byte ALLOWED_CLIENT = 1;
    public static final byte COUNTED = 2;
    public static final byte FIRST_CALL = 3;
    public static final byte BLOCKED_CLIENT = 4;
    public static final byte LIMIT_EXCEEDED = 5;

    private static final RepetitiveCallObserver INSTANCE = new RepetitiveCallObserver();

    private final Map<String, Window> windows = new ConcurrentHashMap<String, Window>();
    private volatile long lastPurgeTime = System.currentTimeMillis();

    private RepetitiveCallObserver() {
    }

    public static RepetitiveCallObserver getInstance() {
        return INSTANCE;
    }

    public byte observe() {
        final byte[] ipAddress = ActiveObjectSafeAccessor.getIpAddress();
        if (ipAddress.length == 0) {
            return UNKNOWN_CLIENT;
        }

        final String address = IpUtil.toString(ipAddress);
        if (contains(ConfigCache.getValues("repetitive_call_allowed_ip_address"), address)) {
            return ALLOWED_CLIENT;
        }
        if (contains(ConfigCache.getValues("repetitive_call_blocked_ip_address"), address)) {
            return reject(BLOCKED_CLIENT);
        }

        final long now = System.currentTimeMillis();
        final long period = ConfigCache.getInt("repetitive_call_check_second_time") * 1000L;
        purgeExpired(now, period);

        final String key = ConfigCache.getBoolean("repetitive_call_check_only_same_url_call")
                ? address + ' ' + ActiveObjectSafeAccessor.getServiceName() : address;
        final Window window = windows.get(key);
        if (window == null || window.isExpired(now, period)) {
            windows.put(key, new Window(now));
            return FIRST_CALL;
        }

        if (window.count.incrementAndGet() > ConfigCache.getInt("repetitive_call_limit_count")) {
            return reject(LIMIT_EXCEEDED);
        }
        return COUNTED;
    }

    private byte reject(byte result) {
        ActiveObjectSafeAccessor.setActiveServiceStatusCode(ActiveServiceStatusCodeDef.REPETITIVE_CALL_REJECTED);
        ActiveObjectSafeAccessor.setErrorType((short) 1023);
        return result;
    }

    private boolean contains(String[] addresses, String address) {
        for (String each : addresses) {
            if (address.equals(each.trim())) {
                return true;
            }
        }
        return false;
    }

    private void purgeExpired(long now, long period) {
        if (now - lastPurgeTime < period) {
            return;
        }
        lastPurgeTime = now;
        windows.values().removeIf(window -> window.isExpired(now, period));
    }

    private static final class Window {
        private final long startTime;
        private final AtomicInteger count = new AtomicInteger(1);

        private Window(long startTime) {
            this.startTime = startTime;
        }

        private boolean isExpired(long now, long period) {
            return now - startTime >= period;
        }
    }
}
