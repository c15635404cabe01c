// Stand-in for the app's web servers (news, wallpapers, update description, sign-up page): serves stubs/web/ on loopback.
package com.bridelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class WebServer {

    private static final File DIR = new File("stubs/web");

    private final HttpServer mServer;

    private WebServer(HttpServer server) {
        mServer = server;
    }

    public static WebServer start(int port) throws IOException {
        final WebServer web = new WebServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        web.mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                web.serve(exchange);
            }
        });
        web.mServer.start();
        return web;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/signup/new")) {
            // the sign-up form: the account's code is derived from its e-mail
            String email = "";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("email=")) email = URLDecoder.decode(pair.substring(6), "UTF-8");
            }
            exchange.getResponseHeaders().set("Location", url("/signup/done?code=" + UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8))));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (path.equals("/signup/done")) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Your account is ready</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(DIR, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(DIR.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", body);
            return;
        }
        body = new String(body, StandardCharsets.UTF_8).replace("{base}", url("")).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, (path.endsWith(".html") ? "text/html" : "application/json") + "; charset=utf-8", body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
