package aries.lang.record;

import java.io.IOException;

/**
 * A record sent to the data server with AgentDataPut (722,1).
 */
public interface IRecord {
    byte[] toBytes() throws IOException;
}
