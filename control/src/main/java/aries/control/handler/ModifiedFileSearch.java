package aries.control.handler;

import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.util.StrictMap;

public class ModifiedFileSearch {
  private ModifiedFileSearch() {}

  public static TMAP searchAsList(CommandRequest request) {
    TMAP param = (TMAP) TypeUtil.next(request.body, 0);
    long stime = StrictMap.getLong(param, "stime");
    long etime = StrictMap.getLong(param, "etime");
    String directoryName = StrictMap.getString(param, "directoryName");
    int countLimit = StrictMap.getInt(param, "countLimit");

    return ModifiedFileSearcher.search(stime, etime, directoryName, countLimit);
  }
}
