/*
 * Serves generated byte arrays over HTTP from a loopback server on a free port, so tests can
 * stream audio without a real network. Each request looks up files by the part of the path after
 * /audio/, and types can replace the default audio/mpeg content type per name. A found body is
 * written in two halves with a flush between them. When hold holds a latch, the handler waits up
 * to ten seconds on it before the second half, so a test can watch a download in progress and then
 * release it.
 */
package com.telletia.luccastoon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio source of the tests: an HTTP server on 127.0.0.1 that serves /audio/NAME. An unknown
 * name gets 404. While hold is set, each response stops halfway until hold opens.
 */
final class AudioServer implements AutoCloseable {
    /**
     * Concurrent because the test thread adds entries while handler threads from the pool read
     * them.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Volatile so a latch set on the test thread is seen by handler threads; each response reads
     * it once, so replacing it later does not affect a response already waiting.
     */
    volatile CountDownLatch hold;
    private final HttpServer server;

    AudioServer() throws IOException {
        // Port 0 lets the system pick a free port; baseUrl reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/audio/".length());
            byte[] body = files.get(name);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.getOrDefault(name, "audio/mpeg"));
            // The full length is declared up front, so a client waiting during a hold knows the
            // body is not finished yet.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With 5 bytes, 5 / 2 gives 2 bytes now and the remaining 3 after the hold.
                out.write(body, 0, body.length / 2);
                out.flush();
                CountDownLatch latch = hold;
                if (latch != null) {
                    // On timeout the wait just ends and the rest is sent anyway.
                    latch.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // An interrupt or a failed write ends the exchange without the rest of the body.
                exchange.close();
            }
        });
        // A cached pool lets a held response wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
    }

    /** Serves a file of the given size, and returns its URL. */
    String add(String name, int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte depends on the name's length, so names of different lengths give different
            // bodies: for "a.mp3" byte 0 is 5 and byte 1 is 36.
            body[i] = (byte) (i * 31 + name.length());
        }
        files.put(name, body);
        return baseUrl() + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
