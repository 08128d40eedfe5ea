/*
 * Stand-in for the audit (approval) service that AuditClient submits to: a plain HTTP server on
 * loopback, JDK only. It accepts each POSTed submission, prints it, and answers a new process
 * instance id as {"code":0,"msg":"ok","data":{"procInstId":"proc-N"}}.
 * Run: java -cp target/classes com.calvatro.audit.AuditServiceStandIn [port, default 8090]
 */
package com.calvatro.audit;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class AuditServiceStandIn {

    private static final AtomicLong PROCESS_IDS = new AtomicLong();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String procInstId = "proc-" + PROCESS_IDS.incrementAndGet();
            System.out.println("submission " + exchange.getRequestURI() + " -> " + procInstId + ": " + body);
            byte[] answer = ("{\"code\":0,\"msg\":\"ok\",\"data\":{\"procInstId\":\"" + procInstId + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("audit service stand-in on " + server.getAddress());
    }
}
