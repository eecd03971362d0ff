package com.sap.conn.jco;

/** Stand-in: SAP JCo can't be had here. */
public interface JCoDestination {
}
