package aries.lang.record;

import aries.util.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A state of the agent as a key and a value, e.g. "monitor" = "true" once the system CPU can be measured:
 * [int32 agentId][u16 length][key][u16 length][value].
 */
public class AgentInfoRecord extends AbstractRecord {
    private int agentId;
    private String key;
    private String value;

    public AgentInfoRecord() {
        this(0, null, null);
    }

    public AgentInfoRecord(int agentId, String key, String value) {
        this.recordType = 102;
        this.agentId = agentId;
        this.key = key;
        this.value = value;
    }

    @Override
    protected void write(OutputStream out, boolean db) throws IOException {
        TcpUtil.setint(out, agentId);
        TcpUtil.setstring(out, key);
        TcpUtil.setstring(out, value);
    }

    @Override
    protected IRecord read(InputStream in, boolean db) {
        agentId = TcpUtil.getint(in);
        key = TcpUtil.getstring(in);
        value = TcpUtil.getstring(in);
        return this;
    }
}
