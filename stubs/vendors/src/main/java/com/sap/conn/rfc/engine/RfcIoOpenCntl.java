package com.sap.conn.rfc.engine;

/** Stand-in: SAP JCo can't be had here; ab_rfcid reads the program name it sends as RFC id (kept in sent). */
public class RfcIoOpenCntl {
    public static String sent;

    public int ab_rfcid() {
        sent = AbSysInfo.programName;
        return sent.length();
    }
}
