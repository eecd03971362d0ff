/*
 * Only logs a preload-failure message under a class lock and loads nothing.
 */
package aries.control;

import aries.base.log.Logger;

public class PreloadAgentClass {
	private PreloadAgentClass() {
	}

	public static synchronized void load() {
		Logger.info("I001", "Jennifer Agent Control module preload fail.");
	}
}
