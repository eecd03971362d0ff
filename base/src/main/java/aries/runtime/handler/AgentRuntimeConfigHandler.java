/*
 * Handles remote configuration commands under key 120: code 102 reacts to a set of changed option
 * keys, and code 107 answers with a constant true.
 */
package aries.runtime.handler;

import aries.base.IRequestHandler;
import aries.lang.BYTE;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.net.packet.ResponsePacket;
import aries.runtime.recorder.db.DataSourceRecorder;

import java.util.Enumeration;

public class AgentRuntimeConfigHandler implements IRequestHandler {
  @Override
  public short getKey() {
    return 120;
  }

  @Override
  public byte[] process(CommandRequest request)
      throws NotAvailableCommandException {
    switch (request.level2Key) {
      case 102:
        return setAdvancedOption(request.body);
      case 107:
        return new BYTE(true).toBytes();

      default:
        throw new NotAvailableCommandException();
    }
  }

  /**
   * Only the keys of the decoded map are used, never its values. The reply is OK whatever keys
   * arrive, and a key that matches nothing is ignored.
   */
  private byte[] setAdvancedOption(byte[] data) {
    TMAP map = (TMAP) TypeUtil.next(data, 0);

    Enumeration<String> enumaration = map.keys();
    while (enumaration.hasMoreElements()) {
      String key = enumaration.nextElement();
      afterProcess(key);
    }

    return ResponsePacket.OK;
  }

  /**
   * Only datasource_jmx_server triggers work, by calling DataSourceRecorder.prepare.
   */
  private void afterProcess(String key) {
    if (key.equals("datasource_jmx_server")) {
      DataSourceRecorder.INSTANCE.prepare();
    }
  }
}
