package aries.runtime.cics;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.config.Config;
import aries.base.log.Logger;
import aries.runtime.marshalldata.CICSMetrics;
import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.util.RootRawDataType;

import java.lang.reflect.Method;

/**
 * CICS JVM 서버에서 수행된 트랜잭션을 그 CICS 태스크와 묶어 CICS_METRICS 로 보낸다.
 * 태스크 정보는 JCICS(com.ibm.cics.server.Task)에서 읽는다. collect_cics 이면 CICS 태스크가 있을 때만 보내고,
 * test_collect_cics 이면 CICS 밖에서도 트랜잭션 정보만으로 보낸다.
 */
public class CicsBridge {
	private static final String JCICS_TASK = "com.ibm.cics.server.Task";

	private CicsBridge() {
	}

	public static void process(long txid, String applicationName) {
		if (!Config.collect_cics && !Config.test_collect_cics) {
			return;
		}

		try {
			final CICSMetrics metrics = new CICSMetrics();
			if (!readCurrentTask(metrics) && !Config.test_collect_cics) {
				return;
			}
			metrics.stopTime = System.currentTimeMillis();
			metrics.jenniferTransactionId = txid;
			metrics.jenniferApplicationName = applicationName != null ? applicationName : "";

			RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, RootRawDataType.CICS_METRICS,
					RawDataFromAgentObjectOfRuntimeModule.marshallCICSMetrics(metrics));
		} catch (Throwable throwable) {
			Logger.info("I001", throwable, 60);
		}
	}

	/**
	 * @return 현재 스레드가 CICS 태스크에서 돌고 있어 값을 읽었으면 true
	 */
	private static boolean readCurrentTask(CICSMetrics metrics) throws Exception {
		final Class<?> taskClass;
		try {
			taskClass = Class.forName(JCICS_TASK, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException notInCics) {
			return false;
		}

		final Object task = taskClass.getMethod("getTask").invoke(null);
		if (task == null) {
			return false;
		}
		metrics.transactionName = String.valueOf(invoke(task, "getTransactionName"));
		metrics.taskId = String.valueOf(invoke(task, "getTaskNumber"));
		metrics.userId = String.valueOf(invoke(task, "getUSERID"));
		return true;
	}

	private static Object invoke(Object task, String name) throws Exception {
		final Method method = task.getClass().getMethod(name);
		return method.invoke(task);
	}
}
