package aries.control.handler;

import aries.base.IRequestHandler;
import aries.base.jvm.JvmInfo;
import aries.base.jvm.JvmItemVO;
import aries.base.jvm.JvmModel;
import aries.base.log.Logger;
import aries.core.field.JvmInfoFields;
import aries.lang.TABLE;
import aries.lang.util.TypeConverter;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JvmStatus implements IRequestHandler {
  private final JvmInfo jvmInfo;

  public JvmStatus() {
    this.jvmInfo = new JvmInfo();
  }

  public short getKey() {
    return 190;
  }

  public byte[] process(CommandRequest request) throws NotAvailableCommandException {
    switch (request.level2Key) {
      case 10:
        return getStatus();
      default:
        throw new NotAvailableCommandException();
    }
  }

  private byte[] getStatus() {
    TABLE table = TypeConverter.toTABLE(JvmInfoFields.names);
    try {
      JvmModel jvmModel = jvmInfo.getAllStatus();

      for (Map.Entry<String, List<JvmItemVO>> entry : jvmModel.getJvmInfo().entrySet()) {
        List<JvmItemVO> items = entry.getValue();
        set(table, items.toArray(new JvmItemVO[0]), entry.getKey());
      }
    } catch (Exception e) {
      Logger.info("I001", e);
    }
    return table.toBytes();
  }

  private void set(TABLE table, JvmItemVO[] items, String type) {
    Arrays.stream(items)
        .forEach(
            item -> {
              int rowIndex = table.addRow();
              table.set(rowIndex, 0, TypeConverter.toSTRING(type));
              table.set(rowIndex, 1, TypeConverter.toSTRING(item.getName()));

              if (item.getValue() instanceof String[]) {
                table.set(
                    rowIndex,
                    2,
                    TypeConverter.toLONG_STRING(Arrays.toString((String[]) item.getValue())));
              } else {
                table.set(
                    rowIndex,
                    2,
                    TypeConverter.toLONG_STRING(item.getValue().toString()));
              }

              table.set(rowIndex, 3, TypeConverter.toSTRING(item.getDesc()));
              table.set(rowIndex, 4, TypeConverter.toBOOL(item.useOutputFormat()));
            });
  }
}
