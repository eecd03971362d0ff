/*
 * Creates a fixed module class through the runtime class loader derived from the given loader,
 * installs it in ModuleManager and starts it. On any Throwable it logs the error and stops the
 * installed module unless that module is the fallback. It then installs the fallback module
 * instead.
 */
package aries.base;

import aries.base.loader.ClassLoaderFactory;
import aries.base.log.Logger;
import aries.base.util.ClassNewInstance;

public class RuntimeModuleRunnable implements Runnable {
	private final IModuleMain dummyModule;
	private final ClassLoader classLoader;

	RuntimeModuleRunnable(final IModuleMain dummyModule, final ClassLoader classLoader) {
		this.dummyModule = dummyModule;
		this.classLoader = classLoader;
	}

	@Override
	public void run() {
		try {
			Logger.info("I001", "loading ClassLoader : " + this.classLoader + ", " + this.classLoader.getParent());
			ModuleManager.setRuntimeModule(this.getRuntimeModule());
			ModuleManager.getRuntimeModule().start();
		} catch (Throwable e) {
			Logger.info("I001", e);
			// The fallback is compared by identity, so it is never stopped here.
			if (ModuleManager.getRuntimeModule() != null && ModuleManager.getRuntimeModule() != this.dummyModule) {
				ModuleManager.getRuntimeModule().stop();
			}
			ModuleManager.setRuntimeModule(this.dummyModule);
		}
	}

	private IModuleMain getRuntimeModule() {
		return (IModuleMain) ClassNewInstance.newInstanceOrNull(ClassLoaderFactory.getRuntime(this.classLoader), "aries.runtime." + "Jdk8ModuleMain");
	}


}
