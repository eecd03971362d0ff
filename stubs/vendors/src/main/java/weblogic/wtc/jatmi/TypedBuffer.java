package weblogic.wtc.jatmi;

/** Stand-in: WebLogic Tuxedo Connector can't be had here. */
public interface TypedBuffer {
}
