package com.sap.conn.jco.rt;

/** Stand-in: SAP JCo can't be had here; execute opens the connection, which sends the RFC id. */
public class AbapFunction {
    public void execute(com.sap.conn.jco.JCoDestination destination) {
        new com.sap.conn.rfc.engine.RfcIoOpenCntl().ab_rfcid();
    }
}
