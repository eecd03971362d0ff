package aries.stubs.dataserver;

import aries.base.AgentVersion;
import aries.base.util.AgentThreadFactory;
import aries.lang.LONG;
import aries.lang.LONG_BYTES;
import aries.lang.SHORT;
import aries.lang.TMAP;
import aries.lang.TYPE;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.CommandResponse;
import aries.nio.BigEndianInteger;
import aries.nio.ByteStreamServer;
import aries.nio.CommandFailureReceiveHandler;
import aries.nio.CommandProtocol;
import aries.nio.CommandRequestSendTarget;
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
import aries.util.RootRawDataType;
import aries.util.TcpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the Jennifer data server, which can't be had. It is built on the agent's own network stack
 * (ByteStreamServer, CommonProtocol), so it speaks the agent's protocol by construction:
 * it accepts the agent's session (1,1) with result SUCCESS, acknowledges every record (722,1) and raw data (722,2)
 * and prints one line for each message, answers "not available" to anything else, and, given operator commands,
 * sends them once the first session exists, one after the answer to the one before, and prints the answers.
 * A body {@code @FILE} is read (hex) from FILE once it exists, for what only the program knows (its thread, its txid).
 * Realtime records are printed with their metrics (MxDef key=value), answers that carry a file (LONG_BYTES) as its text.
 * <pre>
 * java -cp jennifer.jar:aries-stubs-dataserver.jar aries.stubs.dataserver.StandInDataServer PORT [LEVEL1 LEVEL2 [BODY_HEX|@FILE] [, ...]]
 * </pre>
 */
public class StandInDataServer {

    private static final long KEEP_ALIVE_TIMEOUT = 10000L;
    private static final int COMMAND_TIMEOUT = 60000;

    // record types (AbstractRecord): [int16 type], then TextRecord [byte textType][int32 hash][long string],
    // the timed records [int64 time]...
    private static final short TEXT_RECORD = 101;
    private static final short[] TIMED_RECORDS = {103, 309, 310};
    private static final short REALTIME_RECORD = 103;

    private final String[][] operatorCommands;
    private final AtomicBoolean operatorCommandSent = new AtomicBoolean(false);
    private final AtomicInteger nextInstanceId = new AtomicInteger(1);

    private StandInDataServer(String[][] operatorCommands) {
        this.operatorCommands = operatorCommands;
    }

    public static void main(String[] args) throws IOException {
        String[] commandTexts = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).split(" , ");
        String[][] commands = new String[args.length == 1 ? 0 : commandTexts.length][];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = commandTexts[i].split(" ");
        }
        if (args.length == 0 || Arrays.stream(commands).anyMatch(command -> command.length != 2 && command.length != 3)) {
            System.err.println("usage: StandInDataServer PORT [LEVEL1 LEVEL2 [BODY_HEX|@FILE] [, ...]]");
            System.exit(2);
        }

        ExecutorService executor = Executors.newCachedThreadPool(AgentThreadFactory.createFactory("StandInDataServer"));
        ManagedScheduler scheduler = new ManagedScheduler(
                Executors.newSingleThreadScheduledExecutor(AgentThreadFactory.createFactory("StandInDataServerScheduler")));
        print("stand-in for the Jennifer data server (the real one can't be had)");
        ByteStreamServer.run(executor, "127.0.0.1", Integer.parseInt(args[0]),
                CommonProtocol.wrap(new StandInDataServer(commands).protocol(executor), FairDistributeSendQueueManagerFactory.INSTANCE,
                        ConstantTimeoutProvider.create(KEEP_ALIVE_TIMEOUT), scheduler, executor, FairPriority.SESSION_RESPONSE,
                        new ElapsedTimeCalculator(scheduler, executor)),
                (address, port) -> print("listening on " + address + ":" + port), new StopperWithReason(),
                Throwable::printStackTrace, EmptySelectorEventListener.INSTANCE);
    }

    private CommandProtocol<FairPriority> protocol(ExecutorService executor) {
        return (handle, requestTarget) -> {
            print("connected: " + handle.getConnectionInfo());
            return (request, requestorsTimeOut, responseTarget, failureTarget) -> {
                if (request.level1Key == 1 && request.level2Key == 1) {
                    responseTarget.enqueue(FairPriority.SESSION_RESPONSE, new CommandResponse(createSession(request.body).toBytes()));
                    if (operatorCommands.length > 0 && operatorCommandSent.compareAndSet(false, true)) {
                        executor.execute(() -> send(requestTarget, executor, 0));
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

    private void send(CommandRequestSendTarget<FairPriority> requestTarget, ExecutorService executor, int index) {
        if (index == operatorCommands.length) {
            return;
        }
        String[] command = operatorCommands[index];
        CommandRequest request = new CommandRequest(Short.parseShort(command[0]), (byte) Integer.parseInt(command[1]),
                command.length == 3 ? parseHex(command[2].startsWith("@") ? awaitFile(command[2].substring(1)) : command[2]) : new byte[0]);
        Runnable next = () -> executor.execute(() -> send(requestTarget, executor, index + 1));
        print("sending " + request);
        requestTarget.enqueue(FairPriority.SESSION_REQUEST, request, COMMAND_TIMEOUT, response -> {
            print("answer: " + decode(response.nullableBody));
            next.run();
        }, createRequestFailHandler(next), createCommandFailHandler(next));
    }

    private static String awaitFile(String name) {
        try {
            Path file = Paths.get(name);
            for (int i = 0; i < COMMAND_TIMEOUT / 100 && !Files.exists(file); i++) {
                Thread.sleep(100);
            }
            return new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
        } catch (IOException | InterruptedException e) {
            print("no body in " + name + ": " + e);
            return "";
        }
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
                    return (time < 0 ? String.format("record %d: time not set", type) : String.format("record %d: time %tF %<tT", type, time))
                            + (type == REALTIME_RECORD ? metrics(in) : "");
                }
            }
            return String.format("record %d: %d bytes", type, body.length);
        } catch (RuntimeException e) {
            return String.format("record of %d bytes, not decodable: %s", body.length, e);
        }
    }

    /**
     * @return the metrics of a realtime record, [byte oType][int32 oid][int16 n]{[int16 MxDef key][TYPE]}, as " key=value"
     */
    private static String metrics(ByteArrayInputStream in) {
        TcpUtil.getbyte(in);
        TcpUtil.getint(in);
        StringBuilder metrics = new StringBuilder();
        for (int n = TcpUtil.getshort(in); n > 0; n--) {
            metrics.append(' ').append(TcpUtil.getshort(in)).append('=').append(TypeUtil.next(in));
        }
        return metrics.toString();
    }

    private static String describeRawData(byte[] body) {
        if (body.length < 4) {
            return String.format("raw data of %d bytes, without type", body.length);
        }
        int type = BigEndianInteger.toInt(ImmutableByteArrayFromBytes.wrap(body));
        return String.format("raw data type %d: %d bytes", type, body.length - 4) + (type == RootRawDataType.PROFILE_LIST ? texts(body) : "");
    }

    /**
     * @return the texts of a profile list (method arguments, files, sockets, messages, exceptions): its runs of at
     * least four printable characters
     */
    private static String texts(byte[] body) {
        StringBuilder texts = new StringBuilder();
        int start = -1;
        for (int i = 4; i <= body.length; i++) {
            boolean printable = i < body.length && body[i] >= 32 && body[i] < 127;
            if (printable && start < 0) {
                start = i;
            } else if (!printable && start >= 0) {
                if (i - start >= 4) {
                    texts.append(" | ").append(new String(body, start, i - start, StandardCharsets.US_ASCII));
                }
                start = -1;
            }
        }
        return texts.toString();
    }

    private static String decode(byte[] nullableBody) {
        if (nullableBody == null) {
            return "(no body)";
        }
        try {
            TypeUtil reader = new TypeUtil(nullableBody, 0);
            TYPE answer = reader.next();
            if (reader.offset != nullableBody.length) {
                return String.format("%d bytes, not one TYPE", nullableBody.length);
            }
            return answer instanceof LONG_BYTES ? new String(((LONG_BYTES) answer).value, StandardCharsets.UTF_8) : answer.toString();
        } catch (RuntimeException e) {
            return String.format("%d bytes, not decodable: %s", nullableBody.length, e);
        }
    }

    private static RequestFailHandler createRequestFailHandler(Runnable next) {
        return new RequestFailHandler() {
            @Override
            public void handleTimeOut() {
                print("no answer within " + COMMAND_TIMEOUT + "ms");
                next.run();
            }

            @Override
            public void handleClosed() {
                print("connection closed before the answer");
            }
        };
    }

    private static CommandFailureReceiveHandler createCommandFailHandler(Runnable next) {
        return new CommandFailureReceiveHandler() {
            @Override
            public void handleNotAvailableKey() {
                print("answer: not available");
                next.run();
            }

            @Override
            public void handleInternalError() {
                print("answer: agent's internal error");
                next.run();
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
