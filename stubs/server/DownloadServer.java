package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's download server, which can't be had here: serves the config file
 * (holy_cross.txt), the downloadable Bible (bibles/) and the pictures (images/, icon, screens,
 * alert) from stubs/files/ on 127.0.0.1. In .txt files the word HOST becomes this server's base
 * address, so the config points back at it.
 *
 * In tests: DownloadServer s = DownloadServer.start(0); ... s.url() ... s.stop();
 * Standalone, from the project folder: java stubs/server/DownloadServer.java [port]
 */
public class DownloadServer {
    private static final Path ROOT = Paths.get("stubs", "files").toAbsolutePath().normalize();

    private final HttpServer server;

    private DownloadServer(HttpServer server) {
        this.server = server;
    }

    /** Starts serving on the given port of 127.0.0.1; 0 takes a free port. */
    public static DownloadServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        DownloadServer result = new DownloadServer(http);
        http.createContext("/", result::handle);
        http.start();
        return result;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base address, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        byte[] body;
        int status = 200;
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        } else if (file.toString().endsWith(".txt")) {
            body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("HOST", url()).getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        DownloadServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + ROOT + " at " + server.url());
    }
}
