package com.sap.conn.rfc.engine;

/** Stand-in: SAP JCo can't be had here. */
public class AbSysInfo {
    public static String programName = "SAPPROG";
}
