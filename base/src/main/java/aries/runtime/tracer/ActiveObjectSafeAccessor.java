/*
 * Reads and writes fields of the current thread's ActiveObject so that callers need no null
 * checks.
 */
package aries.runtime.tracer;

public class ActiveObjectSafeAccessor {

  private ActiveObjectSafeAccessor() {
  }

  /**
   * Falls back to DummyActiveObject.INSTANCE, so setters called with no active object write to
   * that one shared instance instead of failing.
   */
  protected static ActiveObject getOrDummy() {
    final ActiveObject activeObjectOrNull = ActiveObjectMeter.getInstance().getOrNull();

    if (activeObjectOrNull == null) {
      return DummyActiveObject.INSTANCE;
    }

    return activeObjectOrNull;
  }

  /**
   * Returns an empty array instead of null when no address is set.
   */
  public static byte[] getIpAddress() {
    final byte[] ipAddress = getOrDummy().ipaddr;

    if (ipAddress == null) {
      return new byte[0];
    }
    return ipAddress;
  }

  public static long getWmonIdOrZero() {
    return getOrDummy().wmonid;
  }

  public static void setActiveServiceStatusCode(int statusCode) {
    getOrDummy().activeServiceStatusCode = statusCode;
  }

  public static int getActiveServiceStatusCode() {
    return getOrDummy().activeServiceStatusCode;
  }

  public static String getServiceName() {
    return getOrDummy().serviceName;
  }

  public static int getServiceHash() {
    return getOrDummy().serviceHash;
  }

  public static void setErrorType(short errorTypeOrZero) {
    getOrDummy().errorTypeOrZero = errorTypeOrZero;
  }

	public static void setHttpStatusCode(int httpStatusCode) {
    getOrDummy().httpStatusCode = httpStatusCode;
  }
}
