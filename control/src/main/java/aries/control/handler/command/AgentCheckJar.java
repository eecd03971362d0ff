/*
 * Given a serialized map with a "class" entry, finds where that class's .class resource is loaded
 * from and returns the URL's file part as serialized string bytes. It first asks this class's own
 * loader; if that finds nothing, it scans every class loaded in the JVM for one with the exact
 * name and asks each match in turn. Any failure is logged and yields null.
 */
package aries.control.handler.command;

import aries.base.JavaAgent;
import aries.base.log.Logger;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;

import java.net.URL;

public class AgentCheckJar {

    public byte[] findPathForClass(byte[] request) {
        String clazz;
        try {
            TMAP tmap = (TMAP) TypeUtil.next(request, 0);
            // Concatenating with "" turns a missing value into the text "null" rather than
            // throwing. A name such as a.b.C becomes /a/b/C.class; the leading slash makes
            // getResource look from the loader root, not from this class's package.
            String className = ("" + tmap.stringValue("class")).trim();
            clazz = "/" + className.replace('.', '/') + ".class";

            byte[] byteOrNull = getResourceToBytesOrNull(this.getClass(), clazz); //자신의 classLoader에서 먼저 검색.
            if(byteOrNull != null) {
                return byteOrNull;
            } else {//null인 경우 모든 Class에서 재검색해줌.
                return getResourceToBytesOrNull(className, clazz);
            }
        } catch (Exception e) {
            Logger.info("I001", e);
            return null;
        }
    }

    /**
     * Matches by exact fully qualified name. Several classes with that name can be loaded by
     * different loaders, and the first one whose resource lookup succeeds wins.
     */
    private byte[] getResourceToBytesOrNull(String className, String clazz) {
        byte[] byteOrNull;
        Class[] classes = JavaAgent.getAllLoadedClasses();

        for(Class c : classes) {
            String name = c.getName();
            if(name.equals(className)) {
                byteOrNull = getResourceToBytesOrNull(c, clazz);
                if(byteOrNull != null) {
                    return byteOrNull;
                }
            }
        }

        return null;
    }

    private byte[] getResourceToBytesOrNull(Class<?> aClass, String resource) {
        if(aClass == null || resource == null) {
            return null;
        }

        URL url = aClass.getResource(resource);
        if(url != null) {
            // Only the URL's file part is returned, not the resource contents; for a class inside
            // a jar this is the jar path followed by !/ and the entry path.
            return TypeConverter.toSTRING(url.getFile()).toBytes();
        } else {
            return null;
        }
    }
}
