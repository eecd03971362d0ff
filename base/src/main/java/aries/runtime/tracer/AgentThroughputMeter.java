/*
 * Keeps per-second counts of arrivals and of completed services, plus summed elapsed time, in
 * 60-slot ring arrays indexed by epoch second modulo 60. Each public call first moves the ring to
 * the current second through setPosition, which clears the slots skipped since the previous call.
 * The readers then sum backwards from the current slot over the requested number of seconds.
 */
package aries.runtime.tracer;

/**
 * http, dbi executemethod wise BPS
 */
public final class AgentThroughputMeter {
	private static final int QUEUE_MAXIMUM = 60;

	private long lastPosOfSecondTime = System.currentTimeMillis() / 1000;
	private int lastPosOfSecond = (int) (lastPosOfSecondTime % QUEUE_MAXIMUM);
	private final int[] arrivalCount = new int[QUEUE_MAXIMUM];
	private final int[] servicedCount = new int[QUEUE_MAXIMUM];
	private final long[] elapsed = new long[QUEUE_MAXIMUM];

	private AgentThroughputMeter() {
	}

	private static AgentThroughputMeter meter = null;

	public static synchronized AgentThroughputMeter getInstance() {
		if (meter == null) {
			meter = new AgentThroughputMeter();
		}
		return meter;
	}

	private int setPosition() {
		return setPosition(System.currentTimeMillis() / 1000);
	}

	/**
	 * Clears every slot between the last recorded second and the new one, at most all 60, then
	 * points at the new second. Example: last at second 100 (slot 40) and now 103, so slots 41, 42
	 * and 43 are zeroed and the position becomes 103 % 60 = 43.
	 */
	private synchronized int setPosition(long posOfSecondTime) {
		if (posOfSecondTime != lastPosOfSecondTime) {
			for (int i = 0; i < posOfSecondTime - lastPosOfSecondTime && i < QUEUE_MAXIMUM; i++) {
				lastPosOfSecond = (lastPosOfSecond + 1) > (QUEUE_MAXIMUM - 1) ? 0 : (lastPosOfSecond + 1);
				arrivalCount[lastPosOfSecond] = 0;
				servicedCount[lastPosOfSecond] = 0;
				elapsed[lastPosOfSecond] = 0;
			}
			lastPosOfSecondTime = posOfSecondTime;
			lastPosOfSecond = (int) (lastPosOfSecondTime % QUEUE_MAXIMUM);
		}
		return lastPosOfSecond;
	}

	/**
	 * Counts one arrival in the current second's slot after the ring has advanced.
	 */
	public void arrived() {
		long posOfSecondTime = System.currentTimeMillis() / 1000;
		int posOfSec = setPosition(posOfSecondTime);
		synchronized (this) {
			arrivalCount[posOfSec]++;
		}
	}

	public void serviced(long elapsed) {
		long posOfSecondTime = System.currentTimeMillis() / 1000;
		int posOfSec = setPosition(posOfSecondTime);
		synchronized (this) {
			servicedCount[posOfSec]++;
			this.elapsed[posOfSec] += elapsed;
		}
	}

	/**
	 * Caps interval at 59 and returns the integer mean elapsed time of services completed in that
	 * many most recent seconds, the current one included, or 0 when there are none. Example:
	 * interval 3 at slot 1 reads slots 1, 0 and 59.
	 */
	public int getAvgElapsedTime(int interval) {
		int posOfSec = setPosition();

		if (interval > QUEUE_MAXIMUM - 1) {
			interval = QUEUE_MAXIMUM - 1;
		}
		int count = 0;
		long sum = 0;
		int j = posOfSec;
		for (int i = 0; i < interval; i++) {
			count += servicedCount[j];
			sum += elapsed[j];
			j = (--j) < 0 ?  QUEUE_MAXIMUM - 1 : j;
		}
		return (int)(count == 0 ? 0 : sum / count);
	}
	
	public float getArrivalRate(int interval) {
		return calculateRate(arrivalCount, interval, 0);
	}

	public float getServiceRate(int interval) {
			return calculateRate(servicedCount, interval, 1);
	}

	/**
	 * revision sets the largest interval kept as given: 60 for arrivals and 59 for services, while
	 * any larger value becomes 59. The result is a per-second average, so 30 arrivals over
	 * interval 10 give 3.0.
	 */
	private float calculateRate(int[] target, int interval, int revision) {
		if (interval < 1) {
			return 0f;
		}

		int posOfSec= setPosition();

		if (interval > QUEUE_MAXIMUM - revision) {
			interval = QUEUE_MAXIMUM - 1;
		}

		int sum = 0;
		int j = posOfSec;
		for (int i = 0; i < interval; i++) {
			sum += target[j];
			j = (--j) < 0 ? QUEUE_MAXIMUM - 1 : j;
		}

		return (float) ((double) sum / (double) interval);
	}
}
