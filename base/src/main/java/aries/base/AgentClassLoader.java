package aries.base;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Loads classes from a ';'-separated list of paths. Empty entries and paths that do not exist are
 * dropped, so the loader may end up with fewer URLs than entries.
 */
public class AgentClassLoader extends URLClassLoader {
    static {
        try{
            // Registration runs in this static initializer and only when
            // "_register_as_parallel_capable" is set. A failure is only logged, and the loader
            // stays non-parallel-capable.
            if(ConfigCache.getBoolean("_register_as_parallel_capable")){
                boolean registerAsParallelCapable = ClassLoader.registerAsParallelCapable();
                Logger.info(MessageId.I001, "Set AgentClassLoader.registerAsParallelCapable = "+registerAsParallelCapable);
            }
        }catch (Exception e){
            Logger.info(MessageId.I001, e);
        }
    }

    /**
     * AgentClassLoader constructor.
     *
     * @param classPath classpath string
     * @param parent    parent classloader
     */
    public AgentClassLoader(String classPath, ClassLoader parent) {
        super(toURLs(classPath), parent);
    }

    /**
     * generate URLs array by classpath.
     *
     * @param classPath classpath string
     * @return URLs[]
     */
    private static URL[] toURLs(String classPath) {
        try{
            List<URL> items = new ArrayList<>();
            // The separator is always ';', whatever the platform path separator is. For example,
            // "a.jar; b.jar" gives the two trimmed entries "a.jar" and "b.jar".
            StringTokenizer st = new StringTokenizer(classPath, ";");
            while(st.hasMoreTokens()) {
                addURL(items, st.nextToken().trim());
            }
            return items.toArray(new URL[0]);
        }catch (Exception exception){
            Logger.info(MessageId.I001,exception);
        }
        // After any failure the loader gets no URLs at all and every lookup goes to the parent.
        return new URL[0];
    }

    /**
     * Add to URL list
     *
     * @param items list of URL
     * @param path  file path
     */
    private static void addURL(List<URL> items, String path) {
        if( path == null || path.isEmpty()) {
            return;
        }
        URL url = toURL(path);
        if (url != null) {
            items.add(url);
        }
    }

    /**
     * Get URL
     *
     * @param path file path
     * @return file URL
     */
    private static URL toURL(String path) {
        try{
            File file = new File(path);
            // A missing path is skipped silently and is not logged.
            if (!file.exists()) {
                return null;
            }
            return file.toURI().toURL();
        }catch (Exception exception){
            Logger.info(MessageId.I001,exception);
        }
        return null;
    }

}
