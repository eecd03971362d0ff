package aries.runtime.util;

import aries.base.ErrorRaiser;
import aries.base.log.Logger;

/**
 * 현재 스레드가 인터럽트될 때까지 작업을 1초마다 되풀이한다.
 * 작업에서 나온 예외는 에러로 보고하고 다음 주기에 다시 돌린다.
 */
public class RunnableHandler {
    private static final long INTERVAL = 1000L;

    public void process(Runnable runnable) {
        Logger.info("I010", Thread.currentThread().getName() + " start");

        while (!Thread.currentThread().isInterrupted()) {
            final long start = System.currentTimeMillis();
            try {
                runnable.run();
            } catch (Throwable throwable) {
                ErrorRaiser.raise(Thread.currentThread(), throwable, true);
            }

            try {
                Thread.sleep(Math.max(1L, INTERVAL - (System.currentTimeMillis() - start)));
            } catch (InterruptedException interruptedException) {
                Logger.trace("I010", Thread.currentThread().getName() + " " + interruptedException.getMessage());
                Thread.currentThread().interrupt();
            }
        }

        Logger.info("I010", Thread.currentThread().getName() + " stop");
    }
}
