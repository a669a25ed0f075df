/*
 * STAND-IN, not the product: a small replacement for the SSO server, a sign-in
 * service that can't be had here. It answers the agent's calls in the formats the
 * agent's code reads, and signs a user in by setting the token cookie. Its settings
 * are in stubs/resources/stub.properties.
 */
package com.quamera.sso.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SsoServerStub {

    public static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = SsoServerStub.class.getResourceAsStream("/stub.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String setting(String name) {
        return System.getProperty("stub." + name, SETTINGS.getProperty(name));
    }

    /** Starts the stand-in on 127.0.0.1 at the given port; stop it with server.stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        FlatSsoService.register(server);
        AgentService.register(server);
        server.start();
        return server;
    }

    /** Answers the exchange with the body (UTF-8); type sets Content-Type when not null. */
    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(b);
        }
    }

    /** Query and form parameters (the first of each name), decoded. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : (Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The value of the request's cookie of that name (the last one sent), or null. */
    public static String cookie(HttpExchange exchange, String name) {
        String value = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith(name + "=")) {
                    value = cookie.substring(name.length() + 1);
                }
            }
        }
        return value;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("port"));
        start(port);
        System.out.println("SSO stand-in listening on http://localhost:" + port + "/");
    }
}
