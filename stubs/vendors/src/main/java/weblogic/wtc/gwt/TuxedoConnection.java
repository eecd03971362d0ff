package weblogic.wtc.gwt;

/** Stand-in: WebLogic Tuxedo Connector can't be had here. */
public class TuxedoConnection {
    public weblogic.wtc.jatmi.Reply tpcall(String service, weblogic.wtc.jatmi.TypedBuffer data, int flags) {
        return null;
    }
}
