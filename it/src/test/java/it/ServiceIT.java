package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import aries.lang.INT;
import aries.lang.LONG;
import aries.lang.TMAP;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Non-HTTP service transactions: a service found through its interface, named, given a GUID, a user and a client IP
 * by the application's own methods; the running transaction is read back with the operator command 500/20.
 */
class ServiceIT {
    /** the program writes here the body of 500/20 for its running transaction; the stand-in waits for it */
    static final String DETAIL = "target/service-it-detail.hex";
    private static AgentRun run;

    @BeforeAll
    static void runOrders() throws Exception {
        Files.deleteIfExists(Paths.get(DETAIL));
        run = AgentRun.run(OrderProgram.class, new String[] {"500", "20", "@" + DETAIL},
                "profile_service_interface = it.OrderService execute",
                "profile_service_name_param = it.OrderServiceImpl execute{1}", "service_guid_param = it.OrderServiceImpl execute{1}",
                "service_user_param = it.OrderServiceImpl login{1}", "transaction_client_ip_parameter = it.OrderServiceImpl from{1}");
    }

    @Test
    void serviceSelectedByInterface() {
        assertTrue(run.program.contains("done order-0\ndone order-1\ndone order-2"), run.program);
        assertTrue(run.server.contains(": it.OrderServiceImpl.execute(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
                && run.server.contains("raw data type 6:"), run.server);
    }

    @Test
    void transactionNamedAndMarkedByApplicationMethods() {
        assertTrue(run.server.matches("(?s).*text type 4, hash -?\\d+: order-2\n.*"), run.server);
        assertTrue(run.server.matches("(?s).*answer: \\{.*serviceName=order-2, .*ipaddr=.*login=alice, .*guid=order-2, .*"), run.server);
    }

    @Test
    void transactionNamedAfterTheFirstMethodThatItCalls() throws Exception {
        AgentRun named = AgentRun.run(OrderProgram.class, "profile_service_interface = it.OrderService execute",
                "service_naming_by_first_method = it.OrderServiceImpl execute");

        // OrderServiceImpl.execute calls Thread.sleep first
        assertTrue(named.server.matches("(?s).*text type 4, hash -?\\d+: java.lang.Thread.sleep\\(J\\)V\n.*"), named.server);
    }
}

/** The program: three orders through the service interface (the first may run before the runtime module is up). */
class OrderProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        OrderService service = new OrderServiceImpl();
        for (int i = 0; i < 3; i++) {
            System.out.println(service.execute("order-" + i, "alice", "10.1.2.3"));
        }
        AgentRun.flush();
    }
}

interface OrderService {
    String execute(String order, String user, String ip) throws Exception;
}

class OrderServiceImpl implements OrderService {
    @Override
    public String execute(String order, String user, String ip) throws Exception {
        Thread.sleep(500);
        login(user);
        from(ip);
        if (order.equals("order-2")) {
            // ask for the detail of this thread's running transaction, then stay in it a while
            TMAP detail = new TMAP();
            detail.put("thread", new INT(Thread.currentThread().hashCode()));
            detail.put("txid", new LONG(0));
            AgentRun.commandBody(Paths.get(ServiceIT.DETAIL), detail.toBytes());
            Thread.sleep(2000);
        }
        return "done " + order;
    }

    String login(String user) {
        return user;
    }

    String from(String ip) {
        return ip;
    }
}
