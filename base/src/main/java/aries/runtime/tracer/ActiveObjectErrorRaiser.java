/*
 * Records errors against a transaction's ActiveObject along two paths. raise registers the message
 * text by hash, sets the transaction's error type and enqueues an event through ErrorSender.
 * addProfileError adds a PiError to the transaction's profile and to the statistics.
 * raiseEventOrProfileWhenOccur first drops messages that match configured ignore lists; with
 * raiseEvent the four-argument form then takes addProfileError and the five-argument form takes
 * raise, and otherwise the message becomes a plain profile entry. Overloads without an
 * ActiveObject use the current thread's one from ActiveObjectMeter, and a null ActiveObject makes
 * raise and addProfileError do nothing.
 */
package aries.runtime.tracer;

import aries.annotaion.UnveilClass;
import aries.base.ErrorSender;
import aries.base.InternalResourceMonitor;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.lang.profile.ErrorAndTransactionRelation;
import aries.lang.profile.PiError;
import aries.util.HashUtil;

@UnveilClass
public class ActiveObjectErrorRaiser {

  private ActiveObjectErrorRaiser() {
  }

  /**
   * The throwable's toString() fills in a missing detail message; with neither a throwable nor a
   * message, nothing is recorded.
   */
  public static void raise(
      ActiveObject activeObject, short type, Throwable throwable, String detailMessageOrNull, boolean highestPriority) {
    if (throwable != null && detailMessageOrNull == null) {
      detailMessageOrNull = throwable.toString();
    }

    if (detailMessageOrNull != null) {
      raise(activeObject, type, detailMessageOrNull, highestPriority);
    }
  }

  public static void raise(
      short type, String detailMessageOrNull, boolean highestPriority) {
    raise(ActiveObjectMeter.getInstance().getOrNull(), type, detailMessageOrNull, highestPriority);
  }

  public static void raise(
      ActiveObject activeObject, short type, String detailMessageOrNull, boolean highestPriority) {
    if (activeObject == null) {
      return;
    }

    final int hashOrZero = sendMessage(detailMessageOrNull);

    // A later error replaces an already recorded type only when highestPriority is set; otherwise
    // the first error type stays.
    if (highestPriority || activeObject.errorTypeOrZero == 0) {
      activeObject.errorTypeOrZero = type;
    }

    markOutOfMemory(type);

    ErrorSender.enqueueSending(type, hashOrZero, activeObject.txid, activeObject.serviceHash);
  }

  private static void markOutOfMemory(short type) {
      //if outofmemoryerror is thrown, mark it
      if (1003 == type) {
        InternalResourceMonitor.getInstance().setErrorType(type);
      }
  }

  /**
   * Returns 0 for a null message. Only a non-zero hash gets its text registered with AgentText, so
   * a message whose hash is 0 is handled like a null one.
   */
  private static int sendMessage(String detailMessageOrNull) {
    final int hashOrZero = (detailMessageOrNull == null) ? 0 : HashUtil.hash(detailMessageOrNull);

    if (hashOrZero != 0) {
      AgentText.addError(hashOrZero, detailMessageOrNull);
    }

    return hashOrZero;
  }

  /**
   * Unlike raise, never overwrites an error type already set, and it records the error in the
   * profile instead of through ErrorSender.
   */
  public static void addProfileError(ActiveObject activeObject, String detailMessageOrNull, short errorType) {
    if (activeObject == null) {
      return;
    }

    final int hashOrZero = sendMessage(detailMessageOrNull);

    if (activeObject.errorTypeOrZero == 0) {
      activeObject.errorTypeOrZero = errorType;
    }

    // Start time and CPU values are derived by ProfileUtil from the transaction's start values.
    PiError profileError = new PiError(
        ProfileUtil.calculateStartTime(activeObject.startTime),
        ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu),
        errorType,
        hashOrZero);

    // addProfile may drop the record once the profile cap is reached, but the statistics entry
    // below is still added.
    activeObject.addProfile(profileError);
    StatisticProcessor.addError(new ErrorAndTransactionRelation(profileError, activeObject.serviceHash));
  }

  /**
   * 부가적인 Throwable->Message
   */
  public static void raiseEventOrProfileWhenOccurThrowable(ActiveObject activeObject, Throwable throwable, String message, boolean raiseEvent) {
    // Uses error type 1012 when the caller gives none.
    raiseEventOrProfileWhenOccurThrowable(activeObject, throwable, (short) 1012, message, raiseEvent);
  }

  public static void raiseEventOrProfileWhenOccurThrowable(ActiveObject activeObject, Throwable throwable, short errorType, String message, boolean raiseEvent) {
    if (throwable == null) {
      return;
    }
    // Falls back to the throwable's text, so the ignore filters get a non-null message on this
    // path.
    if (message == null) {
      message = throwable.toString();
    }
    raiseEventOrProfileWhenOccur(activeObject, errorType, message, raiseEvent);
  }


  public static void raiseEventOrProfileWhenOccur(short errorType, String message, boolean raiseEvent) {
    raiseEventOrProfileWhenOccur(ActiveObjectMeter.getInstance().getOrNull(), errorType, message, raiseEvent);
  }

  /**
   * The filters run in order, each only for its own error type, and any match drops the message
   * entirely.
   */
  public static void raiseEventOrProfileWhenOccur(ActiveObject activeObject, short errorType, String message, boolean raiseEvent) {
    if (ignoreSqlExceptionMessage(errorType, message)) {
      return;
    }

    if (ignoreExternalcallExceptionMessage(errorType, message)) {
      return;
    }

    if (ignoreServiceExceptionMessage(errorType, message)) {
      return;
    }

    // With raiseEvent the message becomes a PiError plus a statistics entry; otherwise it is added
    // through ProfileUtil.addProfile.
    if (raiseEvent) {
      addProfileError(activeObject, message, errorType);
    } else {
      ProfileUtil.addProfile(activeObject, message);
    }
  }

  /**
   * Matches by substring. With a configured value of "timeout", the message "Lock timeout
   * exceeded" is ignored.
   */
  private static boolean ignoreSqlExceptionMessage(short errorType, String message) {
    if (errorType != 1020) {
      return false;
    }

    final String[] messages = ConfigCache.getValues("ignore_sql_exception_message");
    for (String msg : messages) {
      if (message.contains(msg)) {
        return true;
      }
    }

    return false;
  }

  private static boolean ignoreExternalcallExceptionMessage(short errorType, String message) {

    if (errorType != 1014) {
      return false;
    }

    final String[] messages = ConfigCache.getValues("ignore_externalcall_exception_message");

    for (String msg : messages) {
      if (message.contains(msg)) {
        return true;
      }
    }

    return false;
  }

  private static boolean ignoreServiceExceptionMessage(short errorType, String message) {

    if (errorType != 1001) {
      return false;
    }

    final String[] messages = ConfigCache.getValues("ignore_service_exception_message");
    for (String msg : messages) {
      if (message.contains(msg)) {
        return true;
      }
    }

    return false;
  }


  /**
   * Applies only the service-type ignore list. With raiseEvent it goes through raise, so
   * highestPriority decides whether the error type is overwritten, and an ErrorSender event is
   * enqueued.
   */
  public static void raiseEventOrProfileWhenOccur(ActiveObject activeObject, short errorType, String message, boolean raiseEvent, boolean highestPriority) {

    if (ignoreServiceExceptionMessage(errorType, message)) {
      return;
    }


    if (raiseEvent) {
      raise(activeObject, errorType, message, highestPriority);
    } else {
      ProfileUtil.addProfile(activeObject, message);
    }
  }

  public static void whenOccurThrowable(Throwable throwable) {
    whenOccurThrowable(null, throwable);
  }

  /**
   * Logs the short text at info and the full throwable at debug; the code may be null, as in the
   * one-argument form, and a null throwable logs nothing.
   */
  public static void whenOccurThrowable(String code, Throwable throwable) {
    if (throwable != null) {
      Logger.info(code, throwable.toString());
      Logger.debug(code, throwable);
    }

  }
}
