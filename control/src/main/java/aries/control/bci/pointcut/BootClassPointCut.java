/*
 * Turns on bytecode patches for core JDK classes that are already loaded: file streams, Socket,
 * the NIO socket channel, Throwable, OutOfMemoryError, and three collection and three map classes.
 * For each class it reads the current bytes and runs one or more Patch objects over them. It then
 * redefines the class in place and passes both byte arrays to ClassFileDumper. Each feature has an
 * AtomicBoolean holding its last requested state and a config key kept equal to it. The turnOn
 * methods are static synchronized, so they never run concurrently with one another.
 */
package aries.control.bci.pointcut;

import aries.base.Hooking;
import aries.base.JavaAgent;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.ProfileException;
import aries.base.profile.ProfileFile;
import aries.base.profile.ProfileSocket;
import aries.base.util.ClassFileDumper;
import aries.base.util.ClassUtility;
import aries.control.bci.Patch;
import aries.control.bci.PatchExecutor;
import aries.control.bci.async.AsmFileClose;
import aries.control.bci.async.AsmFileOpen;
import aries.control.bci.async.AsmSocketStream;
import aries.control.bci.async.AsmThrowable;
import aries.control.bci.type.CollectionType;
import aries.control.bci.type.MapType;
import aries.control.bci.type.OutOfMemoryType;
import aries.control.bci.type.SocketChannelConnectType;
import aries.control.bci.util.PointCutUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class BootClassPointCut {

    /**
     * Guards deferProcess so its config-driven patching runs once per JVM, however often trigger
     * is called.
     */
    private static final AtomicBoolean deferredProcess = new AtomicBoolean(false);
    /**
     * Each flag holds the state last requested for one feature; a turnOn call with the same value
     * does no work.
     */
    private static final AtomicBoolean statFile = new AtomicBoolean(false);
    private static final AtomicBoolean statSocket = new AtomicBoolean(false);
    private static final AtomicBoolean statNioSocket = new AtomicBoolean(false);
    private static final AtomicBoolean statCollection = new AtomicBoolean(false);
    private static final AtomicBoolean statOOM = new AtomicBoolean(false);
    private static final AtomicBoolean statException = new AtomicBoolean(false);
    /**
     * Patch instances are built once during static initialization and reused for every class they
     * are applied to.
     */
    private static final Patch hookOutOfMemory = OutOfMemoryType.TYPE.create();
    private static final Patch hookMap = MapType.TYPE.create();
    private static final Patch hookCollection = CollectionType.TYPE.create();
    /**
     * in, out and socketClose each target a ProfileSocket method and are applied in sequence by
     * doSocket.
     */
    private static final AsmSocketStream in = new AsmSocketStream("Ljava/io/InputStream;", ProfileSocket.class.getName(), "getInSocket");
    private static final AsmSocketStream out = new AsmSocketStream("Ljava/io/OutputStream;", ProfileSocket.class.getName(), "getOutSocket");
    private static final AsmSocketStream socketClose = new AsmSocketStream(null, ProfileSocket.class.getName(), "close");
    private static final AsmFileOpen open = new AsmFileOpen(ProfileFile.class.getName(), ProfileFile.METHOD_NAME_OPEN_FILE);
    private static final AsmFileClose close = new AsmFileClose(ProfileFile.class.getName(), ProfileFile.METHOD_NAME_CLOSE_FILE);
    private static final Patch patchThrowable = new AsmThrowable(ProfileException.class.getName(), "profile");

    private BootClassPointCut() {
    }

    /**
     * Nothing is patched unless the agent can redefine classes. Only deferProcess has a run-once
     * guard; the thread and executor calls run on every trigger.
     */
    public static void trigger() {
        if (JavaAgent.isRedefineClassesSupported()) {
            deferProcess();
            tryToPatchThread();
            ExecutorServicePointCut.turnOnExecutor(ConfigCache.getBoolean("enable_async_executor"));
        }
    }

    private static synchronized void deferProcess() {
        if (deferredProcess.get()) {
            return;
        }

        // Set before any patching, so an exception below still marks the work done and a later
        // trigger will not retry it.
        deferredProcess.set(true);

        // turnOnCollection catches Exception, but the other turnOn methods let exceptions escape.
        // One failure there skips every later feature in this block and is only logged.
        try {
            if (ConfigCache.getBoolean("trace_file")) {
                turnOnFile(true);
            }
            if (ConfigCache.getBoolean("trace_socket")) {
                turnOnSocket(true);
            }
            if (ConfigCache.getBoolean("trace_nio_socket")) {
                turnOnNioSocket(true);
            }
            if (ConfigCache.getBoolean("trace_throwable")) {
                turnOnThrowable(true);
            }
            if (ConfigCache.getBoolean("trace_oom")) {
                turnOnOOM(true);
            }
            if (ConfigCache.getBoolean("trace_collection")) {
                turnOnCollection(true);
            }
        } catch (Throwable throwable) {
            Logger.info("I001", throwable);
        }
    }

    private static void tryToPatchThread() {
        // With lazy_trace_thread set, this path never touches ThreadPointCut; otherwise any
        // Exception from it is dropped without logging.
        if (ConfigCache.getBoolean("lazy_trace_thread")) {
            return;
        }

        try {
            ThreadPointCut.turnOnThread(ConfigCache.getBoolean("trace_thread"));
        } catch (Exception ex) {
            // ignore
        }
    }

    private static synchronized void turnOnOOM(boolean on) {
        if (statOOM.get() != on) {
            try {
                patch(hookOutOfMemory, OutOfMemoryError.class, on);
            } finally {
                statOOM.set(on);
                ConfigCache.put("trace_oom", on);
            }
        }
    }

    private static synchronized void turnOnFile(boolean on) {
        if (statFile.get() != on) {
            try {
                doFileStream(FileInputStream.class, on);
                doFileStream(FileOutputStream.class, on);
            } finally {
                statFile.set(on);
                ConfigCache.put("trace_file", on);
            }
        }
    }

    private static synchronized void turnOnSocket(boolean on) {
        if (statSocket.get() != on) {
            try {
                doSocket(Socket.class, on);
            } finally {
                statSocket.set(on);
                ConfigCache.put("trace_socket", on);
            }
        }
    }

    private static synchronized void turnOnNioSocket(boolean on) {
        if (statNioSocket.get() != on) {
            try {
                doNioSocket(on);
            } finally {
                statNioSocket.set(on);
                ConfigCache.put("trace_nio_socket", on);
            }
        }
    }

    /**
     * The only public switch. It logs an Exception instead of letting it escape. If Vector fails,
     * for example, ArrayList stays patched, LinkedList and the maps are not, and the flag still
     * reads on.
     */
    public static synchronized void turnOnCollection(boolean on) {
        if (statCollection.get() != on) {
            try {
                doCollection(ArrayList.class, on);
                doCollection(Vector.class, on);
                doCollection(LinkedList.class, on);

                doMap(Hashtable.class, on);
                doMap(HashMap.class, on);
                doMap(TreeMap.class, on);
            } catch (Exception ex) {
                Logger.info("I001", ex);
            } finally {
                statCollection.set(on);
                ConfigCache.put("trace_collection", on);
            }
        }
    }

    private static synchronized void turnOnThrowable(boolean on) {
        if (statException.get() != on) {
            try {
                patch(patchThrowable, Throwable.class, on);
            } finally {
                statException.set(on);
                ConfigCache.put("trace_throwable", on);
                // Only the throwable switch also marks the config cache as modified.
                ConfigCache.setModified(true);
            }
        }
    }

    private static boolean isExist(byte[] classFileBuffer) {
        // A null or zero-length buffer means the class bytes could not be read; callers then skip
        // the class entirely.
        return classFileBuffer != null && classFileBuffer.length > 0;
    }

    private static void patch(Patch patch, Class<?> clazz, boolean on) {
        byte[] classFileBuffer = PointCutUtility.getByteCode(clazz);
        // Reads the class's current bytes and delegates; a null or empty result makes the call do
        // nothing.
        patch(patch, clazz, classFileBuffer, on);
    }

    private static void patch(Patch patch, Class<?> clazz, byte[] classFileBuffer, boolean on) {
        if (isExist(classFileBuffer)) {
            byte[] hookedClassFileBuffer;
            // Turning off skips the Patch and redefines the class with the bytes exactly as read.
            if (on) {
                patchLog(clazz);
                hookedClassFileBuffer = patch.patch(classFileBuffer);
            } else {
                hookedClassFileBuffer = classFileBuffer;
            }
            redefine(clazz, classFileBuffer, hookedClassFileBuffer);
        }
    }

    private static void doMap(Class<?> clazz, boolean on) {
        // Skips any class that does not implement Map, so a wrong argument is ignored rather than
        // patched with the map hook.
        if (!Map.class.isAssignableFrom(clazz)) {
            return;
        }

        patch(hookMap, clazz, on);
    }

    private static void doCollection(Class<?> clazz, boolean on) {
        if (!Collection.class.isAssignableFrom(clazz)) {
            return;
        }

        patch(hookCollection, clazz, on);
    }

    private static void doSocket(Class<?> clazz, boolean on) {
        byte[] classFileBuffer = PointCutUtility.getByteCode(clazz);
        if (isExist(classFileBuffer)) {
            byte[] hookedClassFileBuffer;
            if (on) {
                patchLog(clazz);
                // The patches run inside out: getInputStream first, getOutputStream on that
                // result, then close, each working on the previous output.
                hookedClassFileBuffer = socketClose.patch(out.patch(in.patch(classFileBuffer, "getInputStream"),
                        "getOutputStream"), "close");
            } else {
                hookedClassFileBuffer = classFileBuffer;
            }
            redefine(clazz, classFileBuffer, hookedClassFileBuffer);
        }
    }

    private static void doNioSocket(boolean on) {
        // Looked up by name without initializing it, through the loader held in Hooking.CONTEXT.
        // If the class is absent or the lookup fails, the result is null and NIO socket tracing is
        // skipped.
        Class<?> clazz = ClassUtility.forNameOrNullIfOccurException("sun.nio.ch.SocketChannelImpl", false, (ClassLoader) Hooking.CONTEXT.get());
        if (clazz == null) {
            return;
        }

        byte[] classFileBuffer = PointCutUtility.getByteCode(clazz);
        if (isExist(classFileBuffer)) {
            byte[] hookedClassFileBuffer;
            if (on) {
                patchLog(clazz);
                // A new executor is built on every enable, keyed by the type's id.
                PatchExecutor patch = new PatchExecutor(SocketChannelConnectType.INSTANCE.getId(), SocketChannelConnectType.INSTANCE);
                hookedClassFileBuffer = patch.patch(classFileBuffer);
            } else {
                hookedClassFileBuffer = classFileBuffer;
            }
            redefine(clazz, classFileBuffer, hookedClassFileBuffer);
        }
    }

    private static void doFileStream(Class<?> clazz, boolean on) {
        byte[] classFileBuffer = PointCutUtility.getByteCode(clazz);
        if (!isExist(classFileBuffer)) {
            return;
        }

        byte[] hookedClassFileBuffer;
        if (on) {
            patchLog(clazz);
            // open is applied first and close works on its output, so the redefined class carries
            // both changes.
            hookedClassFileBuffer = close.patch(clazz, open.patch(clazz, classFileBuffer));
        } else {
            hookedClassFileBuffer = classFileBuffer;
        }
        redefine(clazz, classFileBuffer, hookedClassFileBuffer);
    }

    private static void patchLog(Class<?> clazz) {
        Logger.info("I002", "RT Class redefine " + clazz.getName());
        Logger.info("I001", "[BCI BootClassPointCut] " + clazz.getName(), (byte) 1);
    }

    private static void redefine(Class<?> clazz, byte[] classFileBuffer, byte[] hookedClassFileBuffer) {
        // The class is redefined before the dump. The dump receives the bytes read and the bytes
        // applied, which are the same array when turning off.
        PointCutUtility.redefine(clazz, hookedClassFileBuffer);
        ClassFileDumper.dump(clazz.getName(), classFileBuffer, hookedClassFileBuffer);
    }

}
