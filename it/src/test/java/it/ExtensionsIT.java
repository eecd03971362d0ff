package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.launch.support.TaskExecutorJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.JobRepositoryFactoryBean;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.jdbc.support.JdbcTransactionManager;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * The extension jars, loaded per application class loader: WebFlux service transactions and WebClient calls
 * (reactive), Spring Batch jobs and their steps (batch), OpenTelemetry SDK spans inside a transaction (opentelemetry).
 */
class ExtensionsIT {

    @Test
    void webFluxExchangeIsATransaction() throws Exception {
        AgentRun run = AgentRun.run(WebFluxProgram.class, "enable_spring_webflux = true", "enable_reactor = true");

        assertTrue(run.program.contains("hello /flux/2"), run.program);
        // one transaction an exchange, named by its path, ended when the handler's Mono completes
        assertTrue(run.server.matches("(?s).*text type 4, hash -?\\d+: /flux/2\n.*") && run.server.contains("raw data type 6:"), run.server);
    }

    @Test
    void webFluxExchangeIsSentWhenTheIgnoreListIsCheckedAtItsEnd() throws Exception {
        AgentRun run = AgentRun.run(WebFluxProgram.class, "enable_spring_webflux = true", "enable_reactor = true",
                "ignore_url_lazy_check = true");

        assertTrue(run.program.contains("hello /flux/2"), run.program);
        assertTrue(run.server.matches("(?s).*text type 4, hash -?\\d+: /flux/2\n.*") && run.server.contains("raw data type 6:"), run.server);
    }

    @Test
    void webClientCallIsATransaction() throws Exception {
        // the hooked ExchangeFunctions$DefaultExchangeFunction is a nested class, which the agent leaves alone by default
        AgentRun run = AgentRun.run(WebClientProgram.class, "enable_spring_webflux = true", "_ignore_anonymous_class = false");

        assertTrue(run.program.contains("hello /flux/2"), run.program);
        // enable_spring_webflux_webclient (on by default): each exchange of the client is a transaction named by its URL
        assertTrue(run.server.matches("(?s).*text type 4, hash -?\\d+: 127\\.0\\.0\\.1:\\d+/flux/2\n.*"), run.server);
    }

    @Test
    void batchJobIsATransactionWithItsSteps() throws Exception {
        AgentRun run = AgentRun.run(BatchProgram.class, "enable_spring_batch = true");

        assertTrue(run.program.contains("COMPLETED"), run.program);
        assertTrue(run.server.matches("(?s).*text type 4, hash -?\\d+: nightly\n.*") && run.server.contains("raw data type 6:"), run.server);
        assertTrue(run.server.matches("(?s).*raw data type 7: [^\n]*\\| \\(load\\) \\|[^\n]*\\| \\(report\\) \\|.*"), run.server);
    }

    @Test
    void openTelemetrySpanIsLinkedToItsTransaction() throws Exception {
        AgentRun run = AgentRun.run(OtelProgram.class, "profile_service_class = " + OtelProgram.class.getName() + " order",
                "_view_server_url = http://view");

        assertTrue(run.program.matches("(?s).*exported checkout [^\n]*jennifer\\.trace\\.url=http://view/popup/xviewAnalysis\\?domainId=1&transactionId=.*"), run.program);
        assertTrue(run.server.matches("(?s).*raw data type 7: [^\n]*\\[OpenTelemetry] SPAN INFO [^\n]*name=checkout.*"), run.server);
    }
}

/**
 * The WebFlux program: its own server, requested by itself. Spring 5.3 and Reactor 3.4, the API of the reactive
 * extension (Mono.subscriberContext), come from the local repository (the extension's build puts them there) in a class
 * loader of the program's own, in place of the test class path's Spring 6 and Reactor 3.6 (whose spring-context stays,
 * for its LocaleContext alone).
 */
class WebFluxProgram {
    public static void main(String[] args) throws Exception {
        run(false);
    }

    static void run(boolean webClient) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = new File(entry).getName();
            if (name.startsWith("reactor-core-")) {
                String repository = entry.substring(0, entry.indexOf("/io/projectreactor/"));
                urls.add(0, new File(repository + "/io/projectreactor/reactor-core/3.4.41/reactor-core-3.4.41.jar").toURI().toURL());
                for (String module : new String[] {"core", "beans", "jcl", "web", "webflux"}) {
                    urls.add(0, new File(repository + "/org/springframework/spring-" + module + "/5.3.39/spring-" + module + "-5.3.39.jar").toURI().toURL());
                }
            } else if (!name.matches("spring-(core|beans|jcl|web|webflux)-.*")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Method run = loader.loadClass("it.WebFluxServer").getMethod("run", boolean.class);
        run.setAccessible(true);
        run.invoke(null, webClient);
    }
}

class WebClientProgram {
    public static void main(String[] args) throws Exception {
        WebFluxProgram.run(true);
    }
}

class WebFluxServer {
    public static void run(boolean webClient) throws Exception {
        AgentRun.awaitSession();
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
                .handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.webHandler(exchange -> Mono.fromCallable(() -> "hello " + exchange.getRequest().getURI().getPath())
                        .subscribeOn(Schedulers.boundedElastic())
                        .flatMap(text -> exchange.getResponse().writeWith(Mono.just(exchange.getResponse().bufferFactory().wrap(text.getBytes()))))).build()))
                .bindNow();
        String base = "http://127.0.0.1:" + server.port();
        for (int i = 0; i < 3; i++) {
            System.out.println(webClient ? WebClient.create(base).get().uri("/flux/" + i).retrieve().bodyToMono(String.class).block()
                    : new String(new URL(base + "/flux/" + i).openStream().readAllBytes()));
        }
        AgentRun.flush();
        server.disposeNow();
    }
}

/** The Spring Batch program: a job of two steps, its repository in H2. */
class BatchProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        EmbeddedDatabase db = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).addScript("/org/springframework/batch/core/schema-h2.sql").build();
        JdbcTransactionManager tx = new JdbcTransactionManager(db);
        JobRepositoryFactoryBean factory = new JobRepositoryFactoryBean();
        factory.setDataSource(db);
        factory.setTransactionManager(tx);
        factory.afterPropertiesSet();
        JobRepository repository = factory.getObject();
        Job job = new JobBuilder("nightly", repository)
                .start(new StepBuilder("load", repository).tasklet((contribution, chunk) -> RepeatStatus.FINISHED, tx).build())
                .next(new StepBuilder("report", repository).tasklet((contribution, chunk) -> RepeatStatus.FINISHED, tx).build()).build();
        TaskExecutorJobLauncher launcher = new TaskExecutorJobLauncher();
        launcher.setJobRepository(repository);
        launcher.afterPropertiesSet();
        Thread.sleep(1000); // the agent starts its runtime module in the background once the launcher's class is hooked
        System.out.println(launcher.run(job, new JobParametersBuilder().addLong("run", 1L).toJobParameters()).getStatus());
        AgentRun.flush();
    }
}

/** The OpenTelemetry program: a span made with the SDK inside a configured service, its attributes printed as exported. */
class OtelProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Thread.sleep(1000); // the runtime module starts once the service class is patched
        SpanExporter printer = new SpanExporter() {
            public CompletableResultCode export(Collection<SpanData> spans) {
                spans.forEach(span -> System.out.println("exported " + span.getName() + " " + span.getAttributes()));
                return CompletableResultCode.ofSuccess();
            }

            public CompletableResultCode flush() {
                return CompletableResultCode.ofSuccess();
            }

            public CompletableResultCode shutdown() {
                return CompletableResultCode.ofSuccess();
            }
        };
        new OtelProgram().order(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(printer)).build().get("it"));
        AgentRun.flush();
    }

    public void order(Tracer tracer) {
        Span span = tracer.spanBuilder("checkout").startSpan();
        span.end();
    }
}
