package com.ibm.ctg.client;

/** Stand-in: IBM CICS Transaction Gateway can't be had here. */
public class JavaGateway {
    public int flow(GatewayRequest request) {
        return 0;
    }
}
