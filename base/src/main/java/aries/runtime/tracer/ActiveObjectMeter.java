/*
 * Tracks which ActiveObject belongs to which thread in three static stores: a ThreadLocal for the
 * calling thread, a ThreadKeyHashtable keyed by Thread, and a ConcurrentHashMap keyed by thread
 * id. open registers an object and close removes it. close must run on the same thread, because
 * ThreadLocal.remove only clears the caller's value. getInstance returns a lazily created
 * holder-class singleton, and since all state is static it serves only as an access point.
 */
package aries.runtime.tracer;

import aries.annotaion.UnveilClass;
import aries.util.ThreadKeyHashtable;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@UnveilClass
public class ActiveObjectMeter {
  /**
   * Backs keys, elements, containsKey, size and the getOrNull lookups by key or by hash.
   */
  private static final ThreadKeyHashtable activeList = new ThreadKeyHashtable(1009, 1.0F);
  private static final Map<Long, ActiveObject> activeListByThreadId = new ConcurrentHashMap<Long, ActiveObject>();
  private static final ThreadLocal<ActiveObject> activeObject = new ThreadLocal<ActiveObject>();

  private ActiveObjectMeter() {
  }

  private static class SingletonHelper {
    private static final ActiveObjectMeter INSTANCE = new ActiveObjectMeter();
  }

  public static ActiveObjectMeter getInstance() {
    return SingletonHelper.INSTANCE;
  }

  private ThreadKeyHashtable getActiveList() {
    return activeList;
  }

  public final Enumeration keys() {
    return getActiveList().keys();
  }

  public final Enumeration elements() {
      return getActiveList().elements();
  }

  public final boolean containsKey(Thread key) {
    return getActiveList().containsKey(key);
  }

  public final ActiveObject getOrNull(Object key) {
    return (ActiveObject) getActiveList().get(key);
  }

  public final ActiveObject getOrNull(int hashCode) {
    return (ActiveObject) getActiveList().get(hashCode);
  }

  public final ActiveObject getByThreadIdOrNull(long threadId) {
	  return activeListByThreadId.get(threadId);
  }

  public final ActiveObject findByThreadIdWithTxid(int hashCode, long txid) {
    // hashCode만으로는 다른 쓰레드의 ActiveObject일 수 있으므로 txid까지 일치하는지 확인
    final ActiveObject ao = (ActiveObject) getActiveList().get(hashCode);
    if (ao != null && ao.txid == txid) {
      return ao;
    }
    return null;
  }

  // 해당 쓰레드가 Active 이면 true 아니면 false
  public final boolean isAlive() {
    return getOrNull() != null;
  }

  // 해당 쓰레드가 Active 이면 true 아니면 false
  public final boolean isReady() {
    return getOrNull() != null;
  }

  public final boolean isDead() {
    return getOrNull() == null;
  }

  /**
   * Reads only the calling thread's value, so isAlive, isReady, isDead and setStatusCode all
   * concern the current thread.
   */
  public final ActiveObject getOrNull() {
    return activeObject.get();
  }
  
	public final ActiveObject setStatusCode(int statusCode) {
    final ActiveObject o = getOrNull();
    if (o != null) {
      o.activeServiceStatusCode = statusCode;
    }
    return o;
  }

  /**
   * Fills all three stores; the result is whatever the Thread-keyed table's put returns.
   */
  public final Object open(Thread thread, ActiveObject o) {
    activeObject.set(o);

    activeListByThreadId.put(thread.getId(), o);

    return getActiveList().put(thread, o);
  }

  /**
   * Leaves the Thread-keyed table untouched, so the object does not appear in keys, elements,
   * containsKey or size. Returns the previous object for that id, or null.
   */
  public final Object open(long threadId, ActiveObject o) {
    activeObject.set(o);

    return activeListByThreadId.put(threadId, o);
  }

  /**
   * With a null thread, only the current thread's ThreadLocal value is cleared.
   */
  public final Object close(Thread thread) {
    activeObject.remove();

    if (thread != null) {
      activeListByThreadId.remove(thread.getId());

      return getActiveList().remove(thread);
    }

    return null;
  }

  public int size() {
    return getActiveList().size();
  }

  /**
   * Does nothing when the calling thread has no active object.
   */
  public void openActiveSocket(Socket socket) {
    if (activeObject.get() != null) {
      activeObject.get().activeSocket = socket;
    }
  }

  public void closeActiveSocket() {
    if (activeObject.get() != null) {
      activeObject.get().activeSocket = null;
    }
  }

  public boolean ignoreJdbcTrace() {
    final ActiveObject ao = getOrNull();
    return ao != null && ao.ignoreJdbcTrace;
  }
}
