/*
 * Stops executor services in two ways. The graceful path calls shutdown and waits up to eight
 * seconds before forcing shutdownNow. The immediate path calls shutdownNow alone. Each path has a
 * varargs overload that runs the services one after another.
 */
package aries.nio;

import aries.logger.CommonLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * ExecutorService に関するユーティリティ
 */
public class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * 指定の ExecutorService のシャットダウンを試みる
     * (該当するスレッドが残る場合は一定時間待機する)
     *
     * @param executeService
     */
    public static void shutdown(final ExecutorService executeService) {

        try {
            executeService.shutdown();
            // Blocks the caller for up to 8 seconds per service, so the varargs overload can wait
            // up to 8 seconds times the number of services.
            if (!executeService.awaitTermination(8, TimeUnit.SECONDS)) {
                //時間内に終了しない場合は強制シャットダウン
                executeService.shutdownNow();
            }
        } catch (InterruptedException e) {
            CommonLogger.debug(Thread.currentThread().getName() + " " + e.getMessage());
            // Restores the interrupt flag for the caller; in this case shutdownNow is not reached,
            // so running tasks are left as they are.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 指定の ExecutorService のシャットダウンを試みる
     * (該当するスレッドが残る場合は一定時間待機する)
     *
     * @param executeServices
     */
    public static void shutdown(final ExecutorService... executeServices) {

        try {
            // Once one service's wait is interrupted, the restored flag makes awaitTermination
            // throw at once for each later service, so they are still told to shut down but are
            // not waited on.
            for (ExecutorService executorService : executeServices) {
                shutdown(executorService);
            }
        } catch (Exception e) {
            // An exception from one service ends the loop, so later services in the array are not
            // reached; it is only logged at debug level and not rethrown.
            CommonLogger.debug(Thread.currentThread().getName() + " " + e.getMessage());
        }
    }

    /**
     * 指定の ExecutorService の強制シャットダウンを試みる
     *
     * @param executeService
     */
    public static void shutdownNow(final ExecutorService executeService) {

        executeService.shutdownNow();
    }

    /**
     * 指定の ExecutorService の強制シャットダウンを試みる
     *
     * @param executeServices
     */
    public static void shutdownNow(final ExecutorService... executeServices) {

        try {
            // As in the graceful overload, an exception stops the loop for the remaining services
            // and is only logged.
            for (ExecutorService executorService : executeServices) {
                shutdownNow(executorService);
            }
        } catch (Exception e) {
            CommonLogger.debug(Thread.currentThread().getName() + " " + e.getMessage());
        }
    }
}
