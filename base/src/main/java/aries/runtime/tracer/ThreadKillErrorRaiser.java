package aries.runtime.tracer;

/**
 * 트랜잭션 스레드를 강제로 종료했을 때 에러 이벤트를 보낸다.
 * 사용자가 종료하면 1100(THREAD_KILL_MANUAL), 에이전트가 자동으로 종료하면 1101(THREAD_KILL_AUTO).
 */
public class ThreadKillErrorRaiser {

	private ThreadKillErrorRaiser() {
	}

	public static void raise(ActiveObject activeObject, boolean manual, boolean highestPriority) {
		if (activeObject == null) {
			return;
		}

		final StringBuilder sb = new StringBuilder(manual ? "THREAD KILLED BY USER : " : "THREAD KILLED AUTOMATICALLY : ");
		if (activeObject.thread != null) {
			sb.append(activeObject.thread.getName()).append('(').append(activeObject.thread.getId()).append(") ");
		}
		sb.append(activeObject.serviceName);

		ActiveObjectErrorRaiser.raise(activeObject, manual ? (short) 1100 : (short) 1101, sb.toString(), highestPriority);
	}
}
