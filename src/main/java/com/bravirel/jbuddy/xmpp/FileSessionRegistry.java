/*
 * Sessions are stored by id. start binds an HttpServer to the first port in the configured range
 * that can be bound, and routes every path to serve, which answers /id with that session's file or
 * a 404. Access to the map and to the server is synchronized because serve runs on the server's
 * thread while callers add and remove sessions.
 */
package com.bravirel.jbuddy.xmpp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** A small HTTP server that serves each offered file at /<session id>. */
public class FileSessionRegistry {
    private final Map sessions = new HashMap();
    private HttpServer server;
    private int portMin;
    private int portMax;

    /** The ports the server may listen on; none set means any free port. */
    public synchronized void configure(int min, int max) {
        portMin = min;
        // A max below min is raised to min, so configure(9000, 8000) tries port 9000 only.
        portMax = Math.max(min, max);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        IOException failure = null;
        // Each port that fails to bind moves on to the next, and if none binds the last failure is
        // thrown. Example: with range 8000..8002 and port 8000 taken, the server ends up on 8001.
        for (int port = portMin; server == null && port <= portMax; port++) {
            try {
                server = HttpServer.create(new InetSocketAddress(port), 0);
            } catch (IOException e) {
                failure = e;
            }
        }
        if (server == null) {
            throw failure;
        }
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized boolean isStarted() {
        return server != null;
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public synchronized void add(FileSession session) {
        sessions.put(session.getSessionId(), session);
    }

    public synchronized FileSession get(String id) {
        return (FileSession)sessions.get(id);
    }

    public synchronized void remove(String id) {
        sessions.remove(id);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The path without its leading slash is the session id, so /abc looks up abc; the raw path
        // is used, so an encoded id is matched in its encoded form.
        FileSession session = get(exchange.getRequestURI().getRawPath().substring(1));
        try {
            if (session == null || !session.getFile().isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, session.getFile().length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(session.getFile().toPath(), out);
            }
        } finally {
            exchange.close();
        }
    }
}
