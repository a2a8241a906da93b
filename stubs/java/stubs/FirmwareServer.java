package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the maker's firmware server: a small HTTP server on 127.0.0.1 that serves the files
 * of one folder (stubs/firmware-server): the version JSON and the firmware package it names. In a
 * JSON file, "{base}" stands for this server's own address. Unknown paths get 404.
 */
public class FirmwareServer {
    final Path root;
    HttpServer server;

    public FirmwareServer(Path root) {
        this.root = root;
    }

    public FirmwareServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return base() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (file.toString().endsWith(".json")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", base())
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
