package aries.runtime.worker;

import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.lang.profile.BoundParameter;
import aries.runtime.RuntimeModuleExecutors;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 활성 서비스가 많거나 오래 걸릴 때 활성 서비스 목록과 그 스레드 스택을 service_dump_dir 에 파일로 남긴다.
 * dump_trigger_interval 안에 다시 요청되면 건너뛰고, dump_active_service_max_age(일)가 지난 파일은 지운다.
 */
public class ServiceDumpWorker {
    public static final ServiceDumpWorker INSTANCE = new ServiceDumpWorker();

    private static final String FILE_PREFIX = "service_dump_";
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
    private final AtomicLong lastDumpTime = new AtomicLong(0L);

    private ServiceDumpWorker() {
    }

    public void dump() {
        final long now = System.currentTimeMillis();
        final long last = lastDumpTime.get();
        if (now - last < ConfigCache.getInt("dump_trigger_interval") || !lastDumpTime.compareAndSet(last, now)) {
            return;
        }
        RuntimeModuleExecutors.SERVICE_DUMP_PROCESSOR.execute(() -> write(now));
    }

    private void write(long now) {
        final File directory = new File(ConfigCache.getValue("service_dump_dir"));
        removeOldFiles(directory, now);

        final File file = new File(directory, FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date(now)) + ".txt");
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            final Enumeration<?> activeObjects = activeObjectMeter.elements();
            while (activeObjects.hasMoreElements()) {
                write(out, (ActiveObject) activeObjects.nextElement(), now);
            }
            Logger.info("I001", "service dump : " + file.getPath());
        } catch (IOException e) {
            Logger.info("I001", e);
        }
    }

    private void write(PrintWriter out, ActiveObject activeObject, long now) {
        out.println("[" + activeObject.txid + "] " + activeObject.serviceName + " elapsed=" + (now - activeObject.startTime)
                + "ms status=" + activeObject.activeServiceStatusCode);
        if (activeObject.jdbc.sql != null) {
            out.println("SQL : " + activeObject.jdbc.sql);
            if (ConfigCache.getBoolean("dump_active_service_enable_sql_parameter") && activeObject.jdbc.boundParameters != null) {
                for (BoundParameter parameter : activeObject.jdbc.boundParameters) {
                    out.println("  " + parameter.getKey() + " = " + parameter.value);
                }
            }
        }
        final Thread thread = activeObject.thread;
        if (thread != null) {
            out.println("\"" + thread.getName() + "\" id=" + thread.getId() + " " + thread.getState());
            out.println(ThreadStack.toString(thread.getStackTrace()));
        }
        out.println();
    }

    private void removeOldFiles(File directory, long now) {
        final int maxAgeInDays = ConfigCache.getInt("dump_active_service_max_age");
        final File[] files = directory.listFiles();
        if (maxAgeInDays <= 0 || files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(FILE_PREFIX) && now - file.lastModified() > maxAgeInDays * 24L * 60 * 60 * 1000) {
                if (!file.delete()) {
                    Logger.debug("I001", "failed to delete " + file.getPath());
                }
            }
        }
    }
}
