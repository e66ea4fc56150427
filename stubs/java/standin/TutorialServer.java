/*
 * Stand-in for the tutorial server, which can't be had here. It serves the files kept in
 * stubs/resources/standin/tutorials over HTTP on 127.0.0.1: each list's locale.txt, the manifests
 * of each language, a small PDF manual and a small video. "{server}" in a text file becomes the
 * server's own address. Point the app at it with the system property tutorial.server = getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TutorialServer {
    private final HttpServer http;

    private TutorialServer(HttpServer http) {
        this.http = http;
    }

    public static TutorialServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        final TutorialServer server = new TutorialServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.serve(exchange);
            }
        });
        http.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = path.contains("..") ? null
                : TutorialServer.class.getResourceAsStream("/standin/tutorials" + path);
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            content.write(buffer, 0, n);
        }
        in.close();
        byte[] body = content.toByteArray();
        String type = "application/octet-stream";
        if (path.endsWith(".txt")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{server}", getUrl())
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else if (path.endsWith(".pdf")) {
            type = "application/pdf";
        } else if (path.endsWith(".mp4")) {
            type = "video/mp4";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
