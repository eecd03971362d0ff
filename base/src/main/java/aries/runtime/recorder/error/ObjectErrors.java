package aries.runtime.recorder.error;

import aries.base.ErrorSender;
import aries.base.ThreadStack;
import aries.base.sql.LeakCheckObject;
import aries.base.tracer.AgentText;
import aries.runtime.IPerformanceRecorder;
import aries.runtime.PerformanceData;
import aries.util.HashUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 닫히지 않은 채 버려진 JDBC 객체(LeakCheckFinalizer 가 찾는다)를 모아 두었다가
 * 성능 기록 주기마다 미종료 에러 이벤트로 보낸다. finalizer 스레드에서는 큐에 넣기만 한다.
 */
public class ObjectErrors implements IPerformanceRecorder {
	private static final Queue<LeakCheckObject> LEAKS = new ConcurrentLinkedQueue<LeakCheckObject>();

	public static void addLeak(LeakCheckObject leakCheckObject) {
		if (leakCheckObject != null) {
			LEAKS.offer(leakCheckObject);
		}
	}

	@Override
	public void process(PerformanceData data) {
		LeakCheckObject leak;
		while ((leak = LEAKS.poll()) != null) {
			if (!leak.isOpen) {
				continue;
			}
			final String message = leak.stack == null ? leak.className : leak.className + "\n" + ThreadStack.toString(leak.stack);
			final int messageHash = message == null ? 0 : HashUtil.hash(message);
			if (messageHash != 0) {
				AgentText.addError(messageHash, message);
			}
			ErrorSender.enqueueSending(leak.type, messageHash, leak.txid, leak.serviceHash);
			leak.close();
		}
	}
}
