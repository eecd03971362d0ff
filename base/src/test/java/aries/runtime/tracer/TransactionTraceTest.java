package aries.runtime.tracer;

import aries.base.AgentContext;
import aries.base.AgentDataSenderKeeper;
import aries.base.AgentSendPriority;
import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.IAgentContext;
import aries.base.IAgentDataSender;
import aries.base.Parameter;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.profile.ProfileService;
import aries.runtime.tracer.impl.ClientIpSetting;
import aries.runtime.tracer.impl.ProfileServiceImpl;
import aries.runtime.tracer.service.FrontEndProcessor;
import aries.runtime.tracer.transaction.TransactionResolver;
import aries.util.HashUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transactions run through the service tracer front (ProfileService with the runtime implementation, as
 * Jdk8ModuleMain sets it) and read back from the raw data 6 (TRANSACTION) handed to the data sender.
 */
class TransactionTraceTest {
    static final List<byte[]> SENT = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() {
        ConfigCache.put("send_transaction_in_application_thread", true);
        AgentContext.set(new IAgentContext() {
            @Override
            public boolean disConnected() {
                return false;
            }
        });
        AgentDataSenderKeeper.set(new IAgentDataSender() {
            public boolean enqueueSendingRecordAndGetResult(AgentSendPriority p, byte[] b) { return true; }
            public boolean enqueueSendingRawDataAndGetResult(AgentSendPriority p, byte[] b) { return SENT.add(b); }
            public void sendRawData(AgentSendPriority p, byte[] b) { SENT.add(b); }
        });
        ProfileService.set(new ProfileServiceImpl(ActiveObjectMeter.getInstance(), TransactionResolver.getInstance(),
                new ClientIpSetting(), FrontEndProcessor.getInstance()));
    }

    @Test
    void serviceBecomesTransactionRecord() {
        ConfigCache.put("guid_max_length", 8);
        String name = "com.acme.Job.run()V";
        Object stat = ProfileService.start(1, name, HashUtil.hash(name), name, new Parameter(0));
        ProfileService.setGuidByReturn(name, "guid-0123456789", 1);
        ProfileService.setUserByReturn(name, "scott", 1);
        ProfileService.end(null, stat, new IllegalStateException("boom"));
        ConfigCache.put("guid_max_length", -1);

        byte[][] tx = lastTransaction();
        assertEquals(26, tx.length);
        assertEquals(3, num(tx[0]));
        assertTrue(num(tx[1]) >= System.currentTimeMillis() - 60000);
        assertTrue(num(tx[2]) >= 0);
        assertNotEquals(0, num(tx[10]));
        assertEquals(HashUtil.hash("scott"), num(tx[13]));
        assertEquals("guid-012", new String(tx[14], 1, tx[14].length - 1, StandardCharsets.UTF_8));
        assertEquals(1001, num(tx[16]));
        assertEquals(HashUtil.hash(name), num(tx[18]));
        assertEquals(-1, num(tx[22]));
        assertNull(ActiveObjectMeter.getInstance().getOrNull());
    }

    @Test
    void rejectsByPlcAndRepetitiveCalls() {
        Config.limit_number_of_active_service = 0;
        FakeResponse plc = new FakeResponse();
        assertTrue(ProfileService.reject(ProfileService.start(2, "/plc", new FakeRequest("/plc"), plc)));
        Config.limit_number_of_active_service = -1;
        assertEquals(Config.request_reject_message, plc.body.toString().trim());
        byte[][] tx = lastTransaction();
        assertEquals(1, num(tx[0]));
        assertEquals(1009, num(tx[16]));
        assertEquals(HashUtil.hash("/plc"), num(tx[18]));

        ConfigCache.put("enable_repetitive_call_observation", true);
        ConfigCache.put("repetitive_call_limit_count", 1);
        ConfigCache.put("repetitive_call_reject_type", 1);
        ConfigCache.put("repetitive_call_reject_message", "too often");
        boolean[] rejected = new boolean[2];
        FakeResponse second = new FakeResponse();
        for (int i = 0; i < 2; i++) {
            Object stat = ProfileService.start(3, "/again", new FakeRequest("/again"), i == 0 ? new FakeResponse() : second);
            rejected[i] = ProfileService.reject(stat);
            if (!rejected[i]) {
                ProfileService.end(stat, null);
            }
        }
        ConfigCache.put("enable_repetitive_call_observation", false);
        assertFalse(rejected[0]);
        assertTrue(rejected[1]);
        assertEquals("too often", second.body.toString().trim());
        assertEquals(1023, num(lastTransaction()[16]));
    }

    static byte[][] lastTransaction() {
        for (int i = SENT.size() - 1; i >= 0; i--) {
            ByteBuffer b = ByteBuffer.wrap(SENT.get(i));
            if (b.getInt() == 6) {
                byte[][] items = new byte[b.getInt()][];
                for (int j = 0; j < items.length; j++) {
                    items[j] = new byte[b.getInt()];
                    b.get(items[j]);
                }
                return items;
            }
        }
        throw new AssertionError("no transaction sent");
    }

    // shrank/fixed big-endian two's complement of any length (0 bytes = 0)
    static long num(byte[] v) {
        long x = v.length == 0 ? 0 : v[0];
        for (int i = 1; i < v.length; i++) {
            x = (x << 8) | (v[i] & 0xff);
        }
        return x;
    }

    static class FakeRequest implements HttpServletRequest {
        final String uri;
        final Map<String, Object> attributes = new HashMap<>();

        FakeRequest(String uri) { this.uri = uri; }
        public Object getAttribute(String name) { return attributes.get(name); }
        public void setAttribute(String name, Object value) { attributes.put(name, value); }
        public String getContentType() { return null; }
        public String getHeader(String name) { return null; }
        public Enumeration<String> getHeaderNames() { return Collections.emptyEnumeration(); }
        public String getMethod() { return "GET"; }
        public String getParameter(String name) { return null; }
        public Enumeration<String> getParameterNames() { return Collections.emptyEnumeration(); }
        public String[] getParameterValues(String name) { return null; }
        public String getQueryString() { return null; }
        public String getRemoteAddr() { return "10.1.2.3"; }
        public String getRequestURI() { return uri; }
        public void setCharacterEncoding(String encoding) { }
    }

    static class FakeResponse implements HttpServletResponse {
        final StringWriter body = new StringWriter();

        public void addHeader(String name, String value) { }
        public PrintWriter getWriter() { return new PrintWriter(body, true); }
        public boolean isCommitted() { return false; }
        public void sendRedirect(String location) { }
        public void setCharacterEncoding(String encoding) { }
    }
}
