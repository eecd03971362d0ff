package com.ibm.ctg.client;

/** Stand-in: IBM CICS Transaction Gateway can't be had here; the agent reads the fields Server and Program (ECIRequest's). */
public class GatewayRequest {
    public String Server;
    public String Program;

    public GatewayRequest(String server, String program) {
        Server = server;
        Program = program;
    }
}
