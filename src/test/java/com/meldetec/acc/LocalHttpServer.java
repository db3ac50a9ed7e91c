package com.meldetec.acc;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/** Test helper: an HTTP server on 127.0.0.1 that answers each path with a fixed status, type and body. */
final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;

    /**
     * Port 0 picks a free port. The track arrays' localhost URLs name a fixed one, which another
     * test run on this machine may hold for a while: the bind is tried again for up to a minute.
     */
    LocalHttpServer(int port) throws IOException {
        HttpServer bound = null;
        for (int tries = 0; bound == null; tries++) {
            try {
                bound = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server = bound;
        server.start();
    }

    LocalHttpServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** A path whose answer the handler writes itself (a slow or held-back one). */
    LocalHttpServer serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
