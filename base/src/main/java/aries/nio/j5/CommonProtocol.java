/*
 * Builds a ByteStreamProtocol from a CommandProtocol by applying seven wraps in a fixed order,
 * each taking the layer built just before it. The same scheduler, executor and KEEP_ALIVE_PERIOD
 * go to the exchanging adapter, the keep-alive layer and the force-disconnect layer. The type T
 * ties together the command protocol, the send-queue factory and msgPriority.
 */
package aries.nio.j5;

import aries.nio.ArrayPartitioningAdapterWithManagingSendQueue;
import aries.nio.ByteArrayExchangingProtocol;
import aries.nio.ByteArrayExchangingProtocolUsingSendQueue;
import aries.nio.ByteArrayRespondingProtocol;
import aries.nio.ByteArrayRespondingToExchangingAdapter;
import aries.nio.ByteArrayToStreamAdapter;
import aries.nio.ByteStreamProtocol;
import aries.nio.CommandProtocol;
import aries.nio.CommandToByteArrayRespondingAdapter;
import aries.nio.FaceExchangingDecorator;
import aries.nio.ForceDisconnectingDecorator;
import aries.nio.KeepAliveSignallingDecorator;
import aries.nio.SendQueueManagerFactory;
import aries.nio.TimeoutProvider;
import aries.util.ElapsedTimeCalculator;
import aries.util.ManagedScheduler;

import java.util.concurrent.Executor;

public class CommonProtocol
{
	public static final int KEEP_ALIVE_PERIOD = 1000;
	public static final long AGENT_CONNECT_RETRY_TIME_BREAK = 4000;
	public static final int PARTITION_SIZE = 8192;
	private CommonProtocol(){}
	public static <T> ByteStreamProtocol wrap
	(
		CommandProtocol<T> p
		, SendQueueManagerFactory<T> msgQueueSt
		, aries.nio.TimeoutProvider timeoutProvider
		, ManagedScheduler scheduler
		, Executor timerJobExecutor
		, T msgPriority
		, ElapsedTimeCalculator elapsedTimeCalculator
	)
	{
		ByteArrayRespondingProtocol<T> r = CommandToByteArrayRespondingAdapter.wrap
		(
			p
		);
		ByteArrayExchangingProtocolUsingSendQueue<T> l = 
			ByteArrayRespondingToExchangingAdapter.wrap
			(
				r
				, scheduler
				, timerJobExecutor
				, msgPriority
				, elapsedTimeCalculator
				, KEEP_ALIVE_PERIOD
			)
		;
		// The partition size 8192 is passed here, and the stream adapter below gets 8192 + 100 =
		// 8292.
		ByteArrayExchangingProtocol g1 = ArrayPartitioningAdapterWithManagingSendQueue.wrap(l, PARTITION_SIZE, msgQueueSt);
		ByteArrayExchangingProtocol j5ByteArrayProtocol = KeepAliveSignallingDecorator.wrap
		(
			g1
			, KEEP_ALIVE_PERIOD
			, scheduler
			, timerJobExecutor
		);
		
		// In this method the timeout provider goes only to this layer, which also receives the
		// text "Keep alive timeout".
		ByteArrayExchangingProtocol decoratedJ5ByteArrayProtocol = ForceDisconnectingDecorator.wrap
		(
			j5ByteArrayProtocol
			, timeoutProvider
			, KEEP_ALIVE_PERIOD
			, scheduler
			, timerJobExecutor
			, elapsedTimeCalculator
			, "Keep alive timeout"
		);

		ByteStreamProtocol streamTransformer = ByteArrayToStreamAdapter.wrap(decoratedJ5ByteArrayProtocol, PARTITION_SIZE+100);
		
		// FACE is declared below this method, but static initialization finishes before any call
		// to wrap, so it is already set; getBytes uses the platform default charset.
		return FaceExchangingDecorator.wrap(streamTransformer, FACE);
	}
	public static final byte[] FACE = "Jennifer5Protocol".getBytes();
	
}
