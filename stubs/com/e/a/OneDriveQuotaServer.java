package com.e.a;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the OneDrive REST server's quota call: a loopback HTTP server answering
 * GET /me/skydrive/quota with {"quota":<disk total>,"available":<quota - bytes stored>} for the
 * folder <cloud.root>/onedrive. Point the system property "onedrive.api.base" at start().
 */
public class OneDriveQuotaServer {

    private static String base;

    /** Starts the server once on 127.0.0.1 (ephemeral port) and returns its base URL. */
    public static synchronized String start() {
        if (base == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/me/skydrive/quota", exchange -> {
                    File root = u.root();
                    long quota = root.getTotalSpace();
                    byte[] body = ("{\"quota\":" + quota + ",\"available\":" + (quota - u.size(root)) + "}").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                });
                // Started from a daemon thread, so the server's own thread is a daemon too and
                // never keeps the JVM alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                base = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return base;
    }
}
