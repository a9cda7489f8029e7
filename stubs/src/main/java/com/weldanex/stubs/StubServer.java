package com.weldanex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in server for the outside services the app calls (test/dev only, loopback).
 * Each registered handler class says at its top which outside service it stands for.
 * Port: env STUB_PORT (default 18090).
 */
public class StubServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(env("STUB_PORT", "18090"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/health", ex -> Http.json(ex, 200, "{\"status\":\"UP\"}"));
        MedProcessStub.register(server);
        MedIndexStub.register(server);
        ConfigCentreStub.register(server);
        ReceiverStub.register(server);
        ConversionServiceStub.register(server);
        server.start();
        System.out.println("stub server on 127.0.0.1:" + port);
    }

    static String env(String name, String def) {
        String v = System.getenv(name);
        if (v == null || v.isBlank()) {
            v = System.getProperty(name);
        }
        return v == null || v.isBlank() ? def : v;
    }
}
