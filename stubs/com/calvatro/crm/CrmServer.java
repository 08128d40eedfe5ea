/*
 * Stand-in for the CRM service that CrmHttpClient posts to (an outside HTTP service): a plain HTTP
 * server on loopback answering every POST in the result envelope CrmHttpClient reads. A JSON array
 * body comes back as the data of a list or page (total = its size); any other body comes back as
 * data {path, ut, companyId, body}, i.e. what the service received. A call without ut is refused
 * with code -1, as the service refuses callers that are not signed in.
 * Start: java -cp target/classes com.calvatro.crm.CrmServer PORT
 */
package com.calvatro.crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CrmServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CrmServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, Math.max(eq, 0)), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String json;
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        } else if (query.get("ut") == null) {
            json = "{\"code\":\"-1\",\"message\":\"not signed in\"}";
        } else if (body.startsWith("[")) {
            json = "{\"code\":\"0\",\"message\":\"success\",\"data\":" + body + ",\"total\":" + size(body) + ",\"totalPages\":1}";
        } else {
            json = "{\"code\":\"0\",\"message\":\"success\",\"data\":{\"path\":" + quote(exchange.getRequestURI().getPath())
                    + ",\"ut\":" + quote(query.get("ut")) + ",\"companyId\":" + quote(query.get("companyId"))
                    + ",\"body\":" + (body.startsWith("{") ? body : quote(body)) + "}}";
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The number of elements of a JSON array.
     */
    private static int size(String array) {
        int depth = 0, commas = 0;
        boolean inString = false, empty = true;
        for (int i = 1; i < array.length() - 1; i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            empty &= Character.isWhitespace(c);
            if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                commas++;
            }
        }
        return empty ? 0 : commas + 1;
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
