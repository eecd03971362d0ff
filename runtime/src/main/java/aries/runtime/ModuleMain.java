/*
 * Starts and stops the runtime module. start logs where the module was loaded from and reloads
 * configuration through Configure. It then installs an implementation into each static profiler
 * holder, sets the request dispatcher and the statistic processor, and submits background workers
 * to RuntimeModuleExecutors. A JVM shutdown hook that stops those executors is added last. stop
 * sets the profiler holders and the dispatcher to null and shuts the executors down at once.
 * trigger, apply and reset only pass on to Configure or to
 * ControlByAdvancedOptionViaControlModule.
 */
package aries.runtime;

import aries.base.IModuleMain;
import aries.base.RuntimeRequestDispatcher;
import aries.base.WrapperFactory;
import aries.base.log.Logger;
import aries.base.profile.ProfileCustomMethod;
import aries.base.profile.ProfileDeploy;
import aries.base.profile.ProfileException;
import aries.base.profile.ProfileExternalCall;
import aries.base.profile.ProfileFile;
import aries.base.profile.ProfileHttpServletResponse;
import aries.base.profile.ProfileMethod;
import aries.base.profile.ProfileMethodSampling;
import aries.base.profile.ProfileMongoDB;
import aries.base.profile.ProfileMongoDBConnection;
import aries.base.profile.ProfileOSB;
import aries.base.profile.ProfileRmi;
import aries.base.profile.ProfileSQL;
import aries.base.profile.ProfileSap;
import aries.base.profile.ProfileService;
import aries.base.profile.ProfileSocket;
import aries.base.profile.ProfileStart;
import aries.base.profile.ProfileThread;
import aries.base.profile.ProfileTopology;
import aries.base.profile.ProfileXMLParser;
import aries.base.profile.ServiceNaming;
import aries.base.sampler.StackTraceSampler;
import aries.base.sql.ConnectionObjectTrace;
import aries.base.statistic.StatisticProcessor;
import aries.base.util.ClassUtility;
import aries.runtime.handler.ControlByAdvancedOptionViaControlModule;
import aries.runtime.handler.RuntimeRequestDispatcherImpl;
import aries.runtime.recorder.PerformanceRecorderManager;
import aries.runtime.recorder.active.ActiveServiceSummary;
import aries.runtime.recorder.db.DataSourceRecorder;
import aries.runtime.recorder.method.autoprofiler.AutoMethodProfilerStartStopper;
import aries.runtime.recorder.sampler.ActiveObjectStackTraceSelector;
import aries.runtime.recorder.sampler.RuntimeStackTraceSender;
import aries.runtime.statistic.AgentStatisticProcessor;
import aries.runtime.statistic.AgentStatisticSender;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.adapter.AdapterBasic;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.runtime.tracer.httpclient.HttpProxy;
import aries.runtime.tracer.impl.ClientIpSetting;
import aries.runtime.tracer.impl.ProfileExceptionImpl;
import aries.runtime.tracer.impl.ProfileExternalCallImpl;
import aries.runtime.tracer.impl.ProfileFileImpl;
import aries.runtime.tracer.impl.ProfileHttpServletResponseImpl;
import aries.runtime.tracer.impl.ProfileMethodImpl;
import aries.runtime.tracer.impl.ProfileMethodSamplingImpl;
import aries.runtime.tracer.impl.ProfileMongoDBConnectionImpl;
import aries.runtime.tracer.impl.ProfileMongoDBImpl;
import aries.runtime.tracer.impl.ProfileOSBImpl;
import aries.runtime.tracer.impl.ProfileRmiImpl;
import aries.runtime.tracer.impl.ProfileSQLConnectionImpl;
import aries.runtime.tracer.impl.ProfileSQLParameterImpl;
import aries.runtime.tracer.impl.ProfileSQLStatementImpl;
import aries.runtime.tracer.impl.ProfileSapImpl;
import aries.runtime.tracer.impl.ProfileServiceImpl;
import aries.runtime.tracer.impl.ProfileSocketImpl;
import aries.runtime.tracer.impl.ProfileStartImpl;
import aries.runtime.tracer.impl.ProfileThreadImpl;
import aries.runtime.tracer.impl.ProfileTopologyImpl;
import aries.runtime.tracer.impl.ProfileXMLParserImpl;
import aries.runtime.tracer.impl.ServiceNamingImpl;
import aries.runtime.tracer.loupeon.LoupeonDb2Connector;
import aries.runtime.tracer.loupeon.LoupeonOracleConnector;
import aries.runtime.tracer.service.FrontEndProcessor;
import aries.runtime.tracer.sherpa.SherpaMssqlConnector;
import aries.runtime.tracer.sherpa.SherpaOracleConnector;
import aries.runtime.tracer.sherpa.SherpaTiberoConnector;
import aries.runtime.tracer.sql.ConnectionObjectTraceImpl;
import aries.runtime.tracer.transaction.TransactionResolver;
import aries.runtime.worker.ThreadAutoKillWorker;
import aries.runtime.wrap.WrapperFactoryImpl;

import java.net.URL;

public class ModuleMain implements IModuleMain {

    /**
     * Only logs the module's code location. A null location logs nothing, and an exception is
     * logged at info without stopping start.
     */
    private void init() {
        try {
            URL location = ClassUtility.getLocation(ModuleMain.class);
            if(location != null) {
                Logger.info("I001", "runtime module URL => " + location.getPath());
            }
        } catch (Exception e) {
            Logger.info("I001", e.getMessage());
        }
    }

    @Override
    public void start() {
        init();

        StringBuilder builder = new StringBuilder();
        builder.append("Runtime module initialized");
        // The debug marker is added to the same log line, giving "Runtime module
        // initialized.(debug mode)".
        if (StrictAssociateConfigValue.enableDebugMode()) {
            builder.append(".(debug mode)");
        }
        Logger.info("I001", builder.toString());

        // Calls Configure.apply directly rather than trigger, so configuration is parsed again
        // even if an earlier trigger already loaded it. This happens before any profiler is
        // installed or any worker is started.
        apply();
        // The connection trace and the wrapper factory are set before the profiler implementations
        // that follow.
        start0();
        ProfileCustomMethod.set(ProfileAdapter.getCustomMethod());
        ProfileRmi.set(new ProfileRmiImpl());
        ProfileMongoDBConnection.set(new ProfileMongoDBConnectionImpl());
        ProfileMongoDB.set(new ProfileMongoDBImpl());
        ProfileFile.set(new ProfileFileImpl());
        ProfileException.set(new ProfileExceptionImpl());
        ProfileThread.set(new ProfileThreadImpl());
        ProfileSocket.set(new ProfileSocketImpl());
        // SQL profiling is installed as three parts in one call. The statement part receives five
        // DB connectors, and the parameter and connection parts come with it.
        ProfileSQL.set(new ProfileSQLStatementImpl(new SherpaOracleConnector(),
                new SherpaTiberoConnector(),
                new SherpaMssqlConnector(),
                new LoupeonOracleConnector(),
                new LoupeonDb2Connector()),
            new ProfileSQLParameterImpl(),
            new ProfileSQLConnectionImpl());
        ProfileOSB.set(new ProfileOSBImpl());
        ProfileMethod.set(new ProfileMethodImpl());
        ProfileMethodSampling.set(new ProfileMethodSamplingImpl());
        ServiceNaming.set(new ServiceNamingImpl());
        ProfileSap.set(new ProfileSapImpl());
        // One ActiveObjectMeter and one HttpProxy are shared by the external call and start
        // profilers, and the same meter also goes to the service profiler below.
        ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();
        HttpProxy httpProxy = new HttpProxy();
        AdapterBasic basic = new AdapterBasic();
        ProfileExternalCall.set(new ProfileExternalCallImpl(activeObjectMeter, httpProxy, basic));
        ProfileStart.set(new ProfileStartImpl(activeObjectMeter, httpProxy));
        ProfileTopology.set(new ProfileTopologyImpl());
        ProfileXMLParser.set(new ProfileXMLParserImpl());
        ProfileHttpServletResponse.set(new ProfileHttpServletResponseImpl());

        // The service profiler gets the shared meter, the transaction resolver, a client IP
        // setting and the front-end processor.
        ProfileService.set(new ProfileServiceImpl(
            activeObjectMeter,
            TransactionResolver.getInstance(),
            new ClientIpSetting(),
            FrontEndProcessor.getInstance()));

        // The dispatcher and the statistic processor are shared singletons rather than new
        // objects.
        RuntimeRequestDispatcher.set(RuntimeRequestDispatcherImpl.getInstance());
        StatisticProcessor.set(AgentStatisticProcessor.INSTANCE);

        // Workers start only after every holder above is set. The shutdown hook is registered
        // after the workers it will stop.
        startUp();
        shutdownHook();
        Logger.info("I001", "Runtime module loading complete... ");
    }

    private void start0() {
        ConnectionObjectTrace.set(new ConnectionObjectTraceImpl());
        WrapperFactory.set(new WrapperFactoryImpl());
    }

    /**
     * Each worker is submitted to its own named executor. The stack trace sampler receives the
     * scheduler and the METHOD_PERFORMANCE_SAMPLER executor, and is then run on that same
     * executor.
     */
    private void startUp() {
        RuntimeModuleExecutors.PERFORMANCE_RECORDER_MANAGER.execute(PerformanceRecorderManager.getInstance());
        RuntimeModuleExecutors.ACTIVE_SERVICE_SUMMARY.execute(ActiveServiceSummary.INSTANCE);
        RuntimeModuleExecutors.JMX_DATASOURCE__PROCESSOR.execute(DataSourceRecorder.INSTANCE);
        RuntimeModuleExecutors.THREAD_AUTO_KILL_WORKER.execute(ThreadAutoKillWorker.getInstance());
        RuntimeModuleExecutors.AUTO_METHOD_PROFILER_START_STOP_PROCESSOR.execute(AutoMethodProfilerStartStopper.INSTANCE);
        StackTraceSampler stackTraceSampler =
            new StackTraceSampler(
                RuntimeModuleScheduler.INSTANCE,
                RuntimeModuleExecutors.METHOD_PERFORMANCE_SAMPLER,
                RuntimeStackTraceSender.INSTANCE,
                ActiveObjectStackTraceSelector.INSTANCE);
        RuntimeModuleExecutors.METHOD_PERFORMANCE_SAMPLER.execute(stackTraceSampler);
        RuntimeModuleExecutors.STATISTIC_PROCESSOR.execute(AgentStatisticSender.INSTANCE);
    }

    /**
     * When the JVM exits, the hook thread calls shutdownNowAll. Being a daemon, it does not keep
     * the JVM alive.
     */
    private void shutdownHook() {
        Thread shutdownHook = new Thread(RuntimeModuleExecutors::shutdownNowAll);
        shutdownHook.setName("Jennifer-ShutdownHook");
        shutdownHook.setDaemon(true);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Loads configuration only until it has been loaded once; apply below reloads on every call.
     */
    @Override
    public void trigger() {
        Configure.getInstance().trigger();
    }

    @Override
    public void apply() {
        Configure.getInstance().apply();
    }

    /**
     * Holders are cleared before shutdownNowAll stops the executors. ProfileSQL takes three nulls
     * to match its three parts.
     */
    @Override
    public void stop() {
        Logger.info("I001", "Runtime module stop...");
        ProfileDeploy.set(null);
        ProfileMongoDBConnection.set(null);
        ProfileMongoDB.set(null);
        ProfileRmi.set(null);
        ProfileXMLParser.set(null);
        ProfileException.set(null);
        ProfileThread.set(null);
        ProfileFile.set(null);
        ProfileSocket.set(null);
        ProfileCustomMethod.set(null);
        ProfileSQL.set(null, null, null);
        ProfileOSB.set(null);
        ProfileMethod.set(null);
        ProfileMethodSampling.set(null);
        ServiceNaming.set(null);
        ProfileExternalCall.set(null);
        ProfileStart.set(null);
        ProfileTopology.set(null);
        ProfileHttpServletResponse.set(null);
        ProfileService.set(null);
        RuntimeRequestDispatcher.set(null);
        RuntimeModuleExecutors.shutdownNowAll();
    }

    /**
     * Passes the key to ControlByAdvancedOptionViaControlModule.clear unchanged.
     */
    @Override
    public void reset(String key) {
        ControlByAdvancedOptionViaControlModule.clear(key);
    }
}
