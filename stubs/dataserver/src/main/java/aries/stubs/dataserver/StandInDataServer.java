package aries.stubs.dataserver;

import aries.base.AgentVersion;
import aries.base.util.AgentThreadFactory;
import aries.lang.LONG;
import aries.lang.SHORT;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.CommandResponse;
import aries.nio.BigEndianInteger;
import aries.nio.ByteStreamServer;
import aries.nio.CommandFailureReceiveHandler;
import aries.nio.CommandProtocol;
import aries.nio.ConstantTimeoutProvider;
import aries.nio.EmptySelectorEventListener;
import aries.nio.FairDistributeSendQueueManagerFactory;
import aries.nio.FairPriority;
import aries.nio.RequestFailHandler;
import aries.nio.StopperWithReason;
import aries.nio.j5.CommonProtocol;
import aries.util.ElapsedTimeCalculator;
import aries.util.ImmutableByteArrayFromBytes;
import aries.util.ManagedScheduler;
import aries.util.TcpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the Jennifer data server, which can't be had. It is built on the agent's own network stack
 * (ByteStreamServer, CommonProtocol), so it speaks the agent's protocol by construction:
 * it accepts the agent's session (1,1) with result SUCCESS, acknowledges every record (722,1) and raw data (722,2)
 * and prints one line for each message, answers "not available" to anything else, and, given an operator command,
 * sends it once the first session exists and prints the answer.
 * <pre>
 * java -cp jennifer.jar:aries-stubs-dataserver.jar aries.stubs.dataserver.StandInDataServer PORT [LEVEL1 LEVEL2 [BODY_HEX]]
 * </pre>
 */
public class StandInDataServer {

    private static final long KEEP_ALIVE_TIMEOUT = 10000L;
    private static final int COMMAND_TIMEOUT = 60000;

    // record types (AbstractRecord): [int16 type], then TextRecord [byte textType][int32 hash][long string],
    // the timed records [int64 time]...
    private static final short TEXT_RECORD = 101;
    private static final short[] TIMED_RECORDS = {103, 309, 310};

    private final CommandRequest operatorCommandOrNull;
    private final AtomicBoolean operatorCommandSent = new AtomicBoolean(false);
    private final AtomicInteger nextInstanceId = new AtomicInteger(1);

    private StandInDataServer(CommandRequest operatorCommandOrNull) {
        this.operatorCommandOrNull = operatorCommandOrNull;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3 && args.length != 4) {
            System.err.println("usage: StandInDataServer PORT [LEVEL1 LEVEL2 [BODY_HEX]]");
            System.exit(2);
        }
        CommandRequest command = args.length == 1 ? null : new CommandRequest(Short.parseShort(args[1]),
                (byte) Integer.parseInt(args[2]), args.length == 4 ? parseHex(args[3]) : new byte[0]);

        ExecutorService executor = Executors.newCachedThreadPool(AgentThreadFactory.createFactory("StandInDataServer"));
        ManagedScheduler scheduler = new ManagedScheduler(
                Executors.newSingleThreadScheduledExecutor(AgentThreadFactory.createFactory("StandInDataServerScheduler")));
        print("stand-in for the Jennifer data server (the real one can't be had)");
        ByteStreamServer.run(executor, "127.0.0.1", Integer.parseInt(args[0]),
                CommonProtocol.wrap(new StandInDataServer(command).protocol(), FairDistributeSendQueueManagerFactory.INSTANCE,
                        ConstantTimeoutProvider.create(KEEP_ALIVE_TIMEOUT), scheduler, executor, FairPriority.SESSION_RESPONSE,
                        new ElapsedTimeCalculator(scheduler, executor)),
                (address, port) -> print("listening on " + address + ":" + port), new StopperWithReason(),
                Throwable::printStackTrace, EmptySelectorEventListener.INSTANCE);
    }

    private CommandProtocol<FairPriority> protocol() {
        return (handle, requestTarget) -> {
            print("connected: " + handle.getConnectionInfo());
            return (request, requestorsTimeOut, responseTarget, failureTarget) -> {
                if (request.level1Key == 1 && request.level2Key == 1) {
                    responseTarget.enqueue(FairPriority.SESSION_RESPONSE, new CommandResponse(createSession(request.body).toBytes()));
                    if (operatorCommandOrNull != null && operatorCommandSent.compareAndSet(false, true)) {
                        print("sending " + operatorCommandOrNull);
                        requestTarget.enqueue(FairPriority.SESSION_REQUEST, operatorCommandOrNull, COMMAND_TIMEOUT,
                                response -> print("answer: " + decode(response.nullableBody)),
                                createRequestFailHandler(), createCommandFailHandler());
                    }
                } else if (request.level1Key == 722 && (request.level2Key == 1 || request.level2Key == 2)) {
                    print(request.level2Key == 1 ? describeRecord(request.body) : describeRawData(request.body));
                    responseTarget.enqueue(FairPriority.SESSION_RESPONSE, new CommandResponse(null));
                } else {
                    print("not available: " + request);
                    failureTarget.enqueNotAvailableKey();
                }
            };
        };
    }

    private TMAP createSession(byte[] body) {
        TMAP param = (TMAP) TypeUtil.next(body, 0);
        short requested = (short) param.intValue("inst_id");
        short assigned = requested == -1 ? (short) nextInstanceId.getAndIncrement() : requested;
        print(String.format("session: domain %d, instance %d -> %d, agent %s, host %s, pid %s%s", param.intValue("sid"), requested,
                assigned, param.stringValue("version"), param.stringValue("hostName"), param.stringValue("agentProcessKey"),
                param.containsKey("networkSecurityKey") ? ", encrypted (bodies are not decoded)" : ""));
        TMAP session = new TMAP();
        session.put("result", TypeConverter.toSTRING("SUCCESS"));
        session.put("assignedInstanceId", new SHORT(assigned));
        session.put("keepAliveTimeout", new LONG(KEEP_ALIVE_TIMEOUT));
        session.put("dataServerVersionOrEmpty", TypeConverter.toSTRING(AgentVersion.getInstance().getImplementationVersion()));
        return session;
    }

    private static String describeRecord(byte[] body) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            short type = TcpUtil.getshort(in);
            if (type == TEXT_RECORD) {
                byte textType = TcpUtil.getbyte(in);
                int hash = TcpUtil.getint(in);
                return String.format("record %d: text type %d, hash %d: %s", type, textType, hash, TcpUtil.getlongstring(in));
            }
            for (short timed : TIMED_RECORDS) {
                if (type == timed) {
                    long time = TcpUtil.getlong(in);
                    return time < 0 ? String.format("record %d: time not set", type) : String.format("record %d: time %tF %<tT", type, time);
                }
            }
            return String.format("record %d: %d bytes", type, body.length);
        } catch (RuntimeException e) {
            return String.format("record of %d bytes, not decodable: %s", body.length, e);
        }
    }

    private static String describeRawData(byte[] body) {
        if (body.length < 4) {
            return String.format("raw data of %d bytes, without type", body.length);
        }
        return String.format("raw data type %d: %d bytes", BigEndianInteger.toInt(ImmutableByteArrayFromBytes.wrap(body)), body.length - 4);
    }

    private static String decode(byte[] nullableBody) {
        if (nullableBody == null) {
            return "(no body)";
        }
        try {
            return String.valueOf(TypeUtil.next(nullableBody, 0));
        } catch (RuntimeException e) {
            return String.format("%d bytes, not decodable: %s", nullableBody.length, e);
        }
    }

    private static RequestFailHandler createRequestFailHandler() {
        return new RequestFailHandler() {
            @Override
            public void handleTimeOut() {
                print("no answer within " + COMMAND_TIMEOUT + "ms");
            }

            @Override
            public void handleClosed() {
                print("connection closed before the answer");
            }
        };
    }

    private static CommandFailureReceiveHandler createCommandFailHandler() {
        return new CommandFailureReceiveHandler() {
            @Override
            public void handleNotAvailableKey() {
                print("answer: not available");
            }

            @Override
            public void handleInternalError() {
                print("answer: agent's internal error");
            }
        };
    }

    private static byte[] parseHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void print(String line) {
        System.out.println(String.format("%tT %s", System.currentTimeMillis(), line));
    }
}
