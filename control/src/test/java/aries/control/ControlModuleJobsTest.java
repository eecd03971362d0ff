package aries.control;

import aries.base.AgentDataSenderKeeper;
import aries.base.AgentSendPriority;
import aries.base.IAgentDataSender;
import aries.base.vm.BucketManager;
import aries.control.handler.ControlRequestDispatcher;
import aries.control.recorder.PerformanceMetricRecorder;
import aries.lang.INT;
import aries.lang.TABLE;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The control module's periodic metrics and operator commands. */
class ControlModuleJobsTest {

    @Test
    void sendsTheMetricsOfOneSecond() {
        List<byte[]> records = new ArrayList<>();
        List<Integer> rawDataTypes = new ArrayList<>();
        AgentDataSenderKeeper.set(new IAgentDataSender() {
            public boolean enqueueSendingRecordAndGetResult(AgentSendPriority priority, byte[] recordBytes) {
                return records.add(recordBytes);
            }

            public boolean enqueueSendingRawDataAndGetResult(AgentSendPriority priority, byte[] body) {
                return rawDataTypes.add(ByteBuffer.wrap(body).getInt());
            }

            public void sendRawData(AgentSendPriority priority, byte[] body) {
                rawDataTypes.add(ByteBuffer.wrap(body).getInt());
            }
        });
        try {
            PerformanceMetricRecorder.getInstance().process();
        } finally {
            AgentDataSenderKeeper.set(null);
        }
        assertFalse(records.isEmpty());
        assertTrue(rawDataTypes.contains(22), rawDataTypes::toString); // disks
        assertTrue(rawDataTypes.contains(28), rawDataTypes::toString); // heap by memory pool
    }

    @Test
    void answersTheJvmStatusAndOpenFileCommands(@TempDir File dir) throws Exception {
        ControlRequestDispatcher dispatcher = ControlRequestDispatcher.getInstance();
        TABLE jvm = (TABLE) TypeUtil.next(dispatcher.process(new CommandRequest((short) 190, (byte) 10, new byte[0])), 0);
        assertTrue(column(jvm, 1).contains("Heap Max"), column(jvm, 1)::toString);
        assertThrows(NotAvailableCommandException.class, () -> dispatcher.process(new CommandRequest((short) 190, (byte) 11, new byte[0])));

        File file = new File(dir, "open.txt");
        Files.write(file.toPath(), new byte[] { 1 });
        TMAP request = new TMAP();
        request.put("start", new INT(0));
        byte[] body = request.toBytes();
        try (FileInputStream in = new FileInputStream(file)) {
            BucketManager.addFile(in, file.getPath(), "app");
            TABLE files = (TABLE) TypeUtil.next(dispatcher.process(new CommandRequest((short) 160, (byte) 10, body)), 0);
            assertTrue(column(files, 2).contains(file.getPath()), column(files, 2)::toString);
        }
        BucketManager.gc(); // the closed file leaves the list
        TABLE files = (TABLE) TypeUtil.next(dispatcher.process(new CommandRequest((short) 160, (byte) 10, body)), 0);
        assertFalse(column(files, 2).contains(file.getPath()));
    }

    private static List<String> column(TABLE table, int column) {
        List<String> values = new ArrayList<>();
        for (int row = 0; row < table.size(); row++) {
            values.add(table.get(row, column).getStringValue());
        }
        return values;
    }
}
