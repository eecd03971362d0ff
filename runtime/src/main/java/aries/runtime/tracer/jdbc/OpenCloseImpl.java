/*
 * Closes the ConnectionWrapper tied to the current ActiveObject when a profiled close happens. The
 * wrapper registered under the object's threadHash is closed and any exception logged, so close
 * does not throw. The entry keyed by the current thread's hashCode is removed on both paths.
 */
package aries.runtime.tracer.jdbc;

import aries.base.log.Logger;
import aries.base.profile.IProfileOpenClose;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;

public class OpenCloseImpl implements IProfileOpenClose {

	private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

	@Override
	public void close() {

		final ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			// ActiveObjectがない場合は何もしない
			// ただし現在管理しているIDに対応するオブジェクトは破棄
			ConnectionWrapperMap.remove(Thread.currentThread().hashCode());
			return;
		}
		final ConnectionWrapperMap.ID id = ConnectionWrapperMap.get(activeObject.threadHash);
		if (id != null) {
			if (id.connectionWrapper != null) {
				try {
					id.connectionWrapper.close();
				} catch (Exception e) {
					Logger.info("I001", e);
				}
			}
		}
		// Runs after the close attempt, whether or not an entry was found.
		ConnectionWrapperMap.remove(Thread.currentThread().hashCode());
	}
}
