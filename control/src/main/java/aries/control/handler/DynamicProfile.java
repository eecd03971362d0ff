package aries.control.handler;

import aries.base.IRequestHandler;
import aries.base.ModuleManager;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.MethodStackCache;
import aries.base.vm.TraceInfoMethodStack;
import aries.control.Configure;
import aries.control.bci.pointcut.BootClassPointCut;
import aries.control.pointcut.PointCutUtil;
import aries.lang.NUMBER;
import aries.lang.NUMBERA;
import aries.lang.STRINGS;
import aries.lang.TMAP;
import aries.lang.TYPE;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.net.packet.ResponsePacket;
import aries.util.LongEnumeration;
import aries.util.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class DynamicProfile implements IRequestHandler {
  private final List<String> classList = new ArrayList<>();
  private final List<String> appliedClassList = new ArrayList<>();

  public short getKey() {
    return 130;
  }

  public byte[] process(CommandRequest request) throws NotAvailableCommandException {
    switch (request.level2Key) {
      case 10:
        return addMethodStack(request.body);
      case 11:
        return getMethodStack();
      case 12:
        return newMethodStack(request.body);
      case 13:
        return removeMethodStack(request.body);
      case 14:
        return removeMethodStackTrace(request.body);
      case 15:
        return removeAllMethodStackTrace();
      case 30:
        return turnOnCollection(true);
      case 40:
        return turnOnCollection(false);
      default:
        throw new NotAvailableCommandException();
    }
  }

  private byte[] addMethodStack(byte[] request) {
    TMAP tree = (TMAP) TypeUtil.next(request, 0);
    Enumeration<?> enumeration = tree.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      TYPE type = tree.get(key);
      if (type instanceof STRINGS) {
        redefine(key, TypeConverter.toSTRINGS(type).value);
      }
    }

    ConfigCache.setModified(true);
    ModuleManager.apply();

    return ResponsePacket.OK;
  }

  private void redefineBefore(String key, String[] values) {
    if (ConfigCache.containsKey(key) && ConfigCache.getValues(key).length != 0) {
      for (String s : ConfigCache.getValues(key)) {
        if (s != null) {
          if (Arrays.stream(values).noneMatch(s::equals)) {
            classList.add(s);
          } else {
            appliedClassList.add(s);
          }
        }
      }
      ConfigCache.remove(key);
      PointCutUtil.restore(classList.toArray(new String[0]), 32);
      classList.clear();
    }
  }

  private void redefineApplied(String key, String[] values) {
    for (String value : values) {
      if (!classList.contains(value)) {
        classList.add(value);
      }
      if (!MethodStackCache.INSTANCE.contain(value)) {
        MethodStackCache.INSTANCE.put(value);
      }
    }
    ConfigCache.put(key, classList.toArray(new String[0]));
  }

  private void redefine(String key, String[] values) {
    try {
      redefineBefore(key, values);
      redefineApplied(key, values);
      redefine();
    } catch (Exception e) {
      Logger.info("I001", e);
    } finally {
      classList.clear();
      appliedClassList.clear();
    }
  }

  private void redefine() {
    PointCutUtil.redefine(ConfigCache.getValues("profile_method_stack_class"), 32);
  }

  private byte[] getMethodStack() {
    return MethodStackCache.INSTANCE.toBytes();
  }

  private byte[] newMethodStack(byte[] request) {
    TMAP tree = (TMAP) TypeUtil.next(request, 0);
    TYPE type = tree.get("keys");
    try {
      MethodStackCache.INSTANCE.newStack(extractKeys(type));
      return ResponsePacket.OK;
    } catch (RuntimeException e) {
      Logger.debug("I001", e.getMessage());
      return ResponsePacket.FAIL;
    }
  }

  private byte[] removeMethodStack(byte[] request) {
    TMAP tree = (TMAP) TypeUtil.next(request, 0);
    TYPE type = tree.get("keys");
    try {
      LongSet longSet = extractKeys(type);
      beforeThatCacheRemoveRestore(longSet);
      MethodStackCache.INSTANCE.remove(longSet);
      return ResponsePacket.OK;
    } catch (RuntimeException e) {
      Logger.debug("I001", e.getMessage());
      return ResponsePacket.FAIL;
    }
  }

  private void beforeThatCacheRemoveRestore(LongSet longSet) {
    try {
      LongEnumeration enumeration = longSet.elements();
      while (enumeration.hasMoreLong()) {
        String[] profileMethodStackClass = ConfigCache.getValues("profile_method_stack_class");
        TraceInfoMethodStack traceInfoMethodStack =
            MethodStackCache.INSTANCE.get(enumeration.nextLong());
        if (profileMethodStackClass.length != 0 && traceInfoMethodStack != null) {
          String name = traceInfoMethodStack.getName();
          for (String s : profileMethodStackClass) {
            if (s != null && s.equals(name)) {
              classList.add(s);
            } else {
              appliedClassList.add(s);
            }
          }
          ConfigCache.remove("profile_method_stack_class");
          PointCutUtil.restore(classList.toArray(new String[0]), 32);
          ConfigCache.put("profile_method_stack_class", appliedClassList.toArray(new String[0]));
          redefine();
          classList.clear();
          appliedClassList.clear();
        }
      }
    } catch (Exception e) {
      Logger.info("I001", e);
    }
  }

  private byte[] removeMethodStackTrace(byte[] request) {
    TMAP tree = (TMAP) TypeUtil.next(request, 0);
    TYPE type = tree.get("keys");
    try {
      LongSet longSet = extractKeys(type);
      MethodStackCache.INSTANCE.removeStack(longSet);
      return ResponsePacket.OK;
    } catch (RuntimeException e) {
      Logger.debug("I001", e.getMessage());
      return ResponsePacket.FAIL;
    }
  }

  private byte[] removeAllMethodStackTrace() {
    MethodStackCache.INSTANCE.removeAllStack();
    return ResponsePacket.OK;
  }

  private byte[] turnOnCollection(boolean on) {
    BootClassPointCut.turnOnCollection(on);
    ConfigCache.put("trace_collection", on);
    ConfigCache.setModified(true);
    Configure.getInstance().saveConfig();
    return ResponsePacket.OK;
  }

  private LongSet extractKeys(TYPE type) {
    LongSet keys = new LongSet(100, 1f);

    if (type instanceof NUMBER) {
      keys.put(((NUMBER) type).longValue());
    } else if (type instanceof NUMBERA) {
      NUMBERA numbers = (NUMBERA) type;
      for (int i = 0; i < numbers.length(); i++) {
        keys.put(numbers.longValue(i));
      }
    } else {
      throw new RuntimeException();
    }

    return keys;
  }
}
