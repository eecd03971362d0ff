package aries.control.handler;

import aries.base.ClassFileVersion;
import aries.base.Java9;
import aries.base.JavaAgent;
import aries.base.JavaVersion;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.util.PointCutUtility;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.util.ClassInfoProvidable;
import aries.util.ClassListSearcher;
import aries.util.ClassTreeNodeSearcher;
import aries.util.StrictMap;
import aries.util.StringSet;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.SortedMap;
import java.util.TreeMap;

public class LoadedClassSearch {

  private LoadedClassSearch() {}

  public static TMAP searchLoadedClassAsList(CommandRequest request) {

    TMAP param = (TMAP) TypeUtil.next(request.body, 0);
    byte searchType = StrictMap.getByte(param, "searchType");
    String keyword = StrictMap.getString(param, "keyword");
    int countLimit = StrictMap.getInt(param, "countLimit");
    boolean onlyProfilable = StrictMap.getBoolean(param, "onlyProfilable");
    SortedMap<String, ClassInfoProvidable> map = createAllMap();
    return ClassListSearcher.search(map, searchType, keyword, countLimit, onlyProfilable);
  }

  public static TLIST searchChildNodes(CommandRequest request) {
    TMAP param = (TMAP) TypeUtil.next(request.body, 0);
    boolean onlyProfilable = StrictMap.getBoolean(param, "onlyProfilable");
    return ClassTreeNodeSearcher.search(TypeConverter.toSTRINGS(StrictMap.getSTRINGS(param, "treePath")).value, onlyProfilable, (byte)1, createAllMap());
  }

  private static SortedMap<String, ClassInfoProvidable> createAllMap() {
    SortedMap<String, ClassInfoProvidable> map = new TreeMap<>();
    StringSet excludeAgentClass = ConfigCache.getStringSet("_exclude_agent_class");

    Class<?>[] classes = JavaAgent.getAllLoadedClasses();
    if (classes == null) {
      Logger.info("I001", "Check the 'Instrumentation.getAllLoadedClasses()' method returned null");
      return map;
    }
    for (Class<?> clazz : classes) {
      if (excludeAgentClass == null || !excludeAgentClass.startsWith(clazz.getName())) {
        map.put(clazz.getName(), wrap(clazz));
      }
    }

    return map;
  }

  private static ClassInfoProvidable wrap(Class<?> aClass) {
    return new ClassInfoProvidable() {

      @Override
      public String getClassNameOrEmpty() {
        return aClass.getName();
      }

      @Override
      public String getSuperClassNameOrNull() {
        Class<?> superClassOrNull = aClass.getSuperclass();
        return superClassOrNull != null ? superClassOrNull.getName() : null;
      }

      @Override
      public String[] getInterfaceNames() {
        Class<?>[] interfaces = aClass.getInterfaces();
        String[] r = new String[interfaces.length];
        for (int i = 0; i < r.length; i++) {
          r[i] = interfaces[i].getName();
        }
        return r;
      }

      @Override
      public String[] getMethodDescription() {
        try {
          Method[] methods = aClass.getDeclaredMethods();
          String[] r = new String[methods.length];
          for (int i = 0; i < r.length; i++) {
            r[i] = PointCutUtility.getDescriptor(methods[i]);
          }
          return r;
        } catch (NoClassDefFoundError e) {
          Logger.info("I001", getClassNameOrEmpty() + " => " + e.getMessage());
          return new String[0];
        }
      }

      @Override
      public String getClassLoaderNameOrEmpty() {
        ClassLoader classLoaderOrNull = getClassLoader();
        String loader = classLoaderOrNull != null ? classLoaderOrNull.toString() : "BootstrapClassLoader";
        if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
          return loader + " " + Java9.getModule(aClass);
        } else {
          return loader;
        }
      }

      @Override
      public boolean isCanProfile() {
        boolean ignore = aClass.isInterface();

        if (PointCutUtility.ignorePattern(aClass.getName(), false)) {
          ignore = true;
        }
        if (PointCutUtility.ignorePattern(getClassLoader())) {
          ignore = true;
        }

        return !ignore;
      }

      private ClassLoader getClassLoader() {
        return AccessController.doPrivileged(
                (PrivilegedAction<ClassLoader>)
                        () -> {
                          try {
                            return aClass.getClassLoader();
                          } catch (SecurityException e) {
                            Logger.debug("I001", e);
                            return null;
                          }
                        });
      }
    };
  }
}
