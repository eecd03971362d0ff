/*
 * Starts the agent control module only when the "enable" setting is on. It seeds the id generator,
 * reloads configuration, and fills shared static holders with the context, data sender, profile
 * deploy implementation and class transformer. It then hands the event handler and data-server
 * connector to executors, schedules the optional directory-modification tasks and the stack-trace
 * sampler, loads the "startup" classes and registers a shutdown hook. stop clears those holders
 * and shuts down the control executors, while trigger, apply and redefine delegate to other
 * classes.
 */
package aries.control;

import aries.base.AgentContext;
import aries.base.AgentDataSenderKeeper;
import aries.base.ClassFileVersion;
import aries.base.IModuleMain;
import aries.base.JavaVersion;
import aries.base.ModuleManager;
import aries.base.WrapperFactory;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.ProfileDeploy;
import aries.base.sampler.StackTraceSampler;
import aries.base.util.BaseModuleExecutors;
import aries.base.util.ClassUtility;
import aries.control.context.AgentContextImpl;
import aries.control.directory.DirectoryModificationProcessor;
import aries.control.directory.DirectoryModificationProcessorStartStopper;
import aries.control.net.AgentDataSender;
import aries.control.nio.DataServerConnectingThread;
import aries.control.pointcut.PointCutUtil;
import aries.control.pointcut.RedefineResolver;
import aries.control.recorder.sampler.AllRunningStackTraceSelector;
import aries.control.recorder.sampler.ControlStackTraceSender;
import aries.control.tracer.impl.ProfileDeployImpl;
import aries.util.HashUtil;
import aries.util.IdGen;
import aries.util.RUNCTR;

import java.security.AccessControlException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Agent Control Module 의 시작을 담당하는 Class
 */
public class ModuleMain implements IModuleMain {
	/**
	 * Passes straight through to RedefineResolver.set; any redefinition work happens there.
	 */
	public void redefine(int pointCutInfo, String key) {
		RedefineResolver.set(pointCutInfo, key);
	}

	/**
	 * Copies the list into a String array for PointCutUtil; a null list throws
	 * NullPointerException here.
	 */
	public void redefine(List<String> list, int type) {
		PointCutUtil.redefine(list.toArray(new String[0]), type);
	}

	private void init() {
		// XORs a UUID-derived long with the hash of agent_id, which is turned into a string by
		// concatenating it with an empty string before hashing.
		long seed = IdGen.getLongFromUUID() ^ HashUtil.hash(ConfigCache.getInt("agent_id") + "");
		IdGen.setSeed(seed);
		Logger.info("I001", "Control module initialized(" + seed + ")");
	}

	public void start() {
		// Returns before any setup when disabled, so no holder is filled, no executor starts and
		// no transformer is registered.
		if (ConfigCache.getBoolean("enable") == false) {
			return;
		}
		init();
		Configure.getInstance().reload(false);
		// The preload step runs only when the running Java matches the version 6 or 7 class file
		// level.
		if (JavaVersion.is(ClassFileVersion.JAVA_V6) || JavaVersion.is(ClassFileVersion.JAVA_V7)) {
			PreloadAgentClass.load();
		}
		// Context and sender are filled before any task is submitted to an executor below.
		AgentContext.set(AgentContextImpl.getInstance());
		AgentDataSenderKeeper.set(AgentDataSender.getInstance());

		// ProfileDeploy is installed ahead of registering the transformer.
		setProfileImplBeforeInitRuntimeModule();
		registerPointCut();
		ControlModuleExecutors.MODULE_PROCESSOR.execute(EventHandler.getInstance());
		ControlModuleExecutors.DATA_SERVER_CONNECTING_PROCESSOR.execute(new DataServerConnectingThread());
		enableResourceModification();

		// The sampler starts at the configured thread-creation delay plus 32, later than the
		// directory tasks, which use the delay plus 0 and plus 16.
		ControlModuleScheduler.schedule(Config._delay_thread_creation_time + 32, ControlModuleExecutors.METHOD_PERFORMANCE_SAMPLER,
				new StackTraceSampler(AgentNetworkThreadManager.SCHEDULER, ControlModuleExecutors.METHOD_PERFORMANCE_SAMPLER, ControlStackTraceSender.INSTANCE,
						AllRunningStackTraceSelector.INSTANCE));
		// Startup classes load only after every module service above is in place.
		startupExt();
		shutdownHook();

		Logger.info("I001", "Control module loading complete.");
	}

	private void enableResourceModification() {
		if (Config.enable_resource_modification == false) {
			return;
		}

		// Both tasks are delayed in milliseconds from the same base, the processor 16 ms after the
		// start-stopper. For example, a delay of 1000 gives 1000 ms and 1016 ms.
		ControlModuleExecutors.DIRECTORY_MODIFICATION_PROCESSOR_START_STOPPER.schedule(DirectoryModificationProcessorStartStopper.INSTANCE,
				Config._delay_thread_creation_time, TimeUnit.MILLISECONDS);
		ControlModuleExecutors.DIRECTORY_MODIFICATION_PROCESSOR.schedule(DirectoryModificationProcessor.INSTANCE, Config._delay_thread_creation_time + 16,
				TimeUnit.MILLISECONDS);
	}

	private void setProfileImplBeforeInitRuntimeModule() {
		ProfileDeploy.set(new ProfileDeployImpl());
	}

	private void shutdownHook() {
		// Calls shutdownNow on the base, network and control executors, in that order.
		Thread thread = new Thread(() -> {
			BaseModuleExecutors.shutdownNowAll();
			AgentNetworkThreadManager.shutdownNowAll();
			ControlModuleExecutors.shutdownNowAll();
		});
		thread.setName("Jennifer-ShutdownHook");
		thread.setDaemon(true);
		shutdownHook(thread);
	}

	private void shutdownHook(Thread thread) {
		try {
			// If adding the hook is denied by access control, the error is only traced and start
			// goes on without a hook.
			Runtime.getRuntime().addShutdownHook(thread);
		} catch (AccessControlException e) {
			Logger.trace("D013", e.getMessage());
		}
	}

	private void registerPointCut() {
		// Class transformation through ModuleManager begins only once this transformer is set.
		ModuleManager.setRealTransformer(RealTransformerImpl.getInstance());
	}

	private void startupExt() {
		// Loads each class named under "startup", defaulting to an empty array; a failure gives
		// null and is ignored.
		for (String name : ConfigCache.getValues("startup", new String[0])) {
			ClassUtility.forNameOrNullIfOccurException(name);
		}
	}

	public void trigger() {
		Configure.getInstance().trigger();
	}

	public void apply() {
		Configure.getInstance().apply();
	}

	public void stop() {
		// Clears the transformer, wrapper factory and logger holders. Only the control executors
		// are shut down here, while base and network executors are stopped only by the shutdown
		// hook.
		ModuleManager.setRealTransformer(null);
		WrapperFactory.set(null);
		Logger.set(null);
		ControlModuleExecutors.shutdownNowAll();
	}
}
