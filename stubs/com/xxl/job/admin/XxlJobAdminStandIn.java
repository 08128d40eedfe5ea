/*
 * Stand-in for the xxl-job admin (the scheduling centre, a server of its own that commands the
 * executors): it answers the executors' registry and callback calls (JSON over HTTP, as
 * xxl-job-core 2.1 sends them) and triggers a handler by name on a registered executor over the
 * executor's own protocol (xxl-rpc: Netty HTTP + Hessian), as the admin does. It has no schedules,
 * no database and no pages. As a program: XxlJobAdminStandIn PORT HANDLER [PARAM] waits for an
 * executor, triggers HANDLER once and prints the result that the executor calls back.
 */
package com.xxl.job.admin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.enums.ExecutorBlockStrategyEnum;
import com.xxl.job.core.glue.GlueTypeEnum;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.impl.netty_http.client.NettyHttpClient;
import com.xxl.rpc.serialize.impl.HessianSerializer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XxlJobAdminStandIn implements Closeable {

    private final HttpServer server;

    private final String accessToken;

    /** executor app name → address (ip:port) */
    private final Map<String, String> executors = new ConcurrentHashMap<>();

    /** log id → result called back */
    private final Map<Long, ReturnT<String>> results = new ConcurrentHashMap<>();

    /**
     * Serves on 127.0.0.1:port (0: any free port); accessToken null accepts any caller.
     */
    public XxlJobAdminStandIn(int port, String accessToken) throws IOException {
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address for the executors' xxl.job.adminAddresses. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/xxl-job-admin";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean allowed = accessToken == null || accessToken.equals(exchange.getRequestHeaders().getFirst("XXL-RPC-ACCESS-TOKEN"));
        if (allowed && path.endsWith("/api/registry")) {
            JSONObject registry = JSON.parseObject(body);
            executors.put(registry.getString("registryKey"), registry.getString("registryValue"));
        } else if (allowed && path.endsWith("/api/registryRemove")) {
            JSONObject registry = JSON.parseObject(body);
            executors.remove(registry.getString("registryKey"), registry.getString("registryValue"));
        } else if (allowed && path.endsWith("/api/callback")) {
            for (Object item : JSON.parseArray(body)) {
                JSONObject callback = (JSONObject) item;
                JSONObject result = callback.getJSONObject("executeResult");
                results.put(callback.getLong("logId"), new ReturnT<>(result.getIntValue("code"), result.getString("msg")));
            }
        }
        byte[] out = (allowed ? "{\"code\":200}" : "{\"code\":500,\"msg\":\"The access token is wrong.\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The registered executors, app name → address. */
    public Map<String, String> getExecutors() {
        return executors;
    }

    /**
     * Waits up to millis for an executor to register under appName (any app name when null) and
     * returns its app name, else null.
     */
    public String awaitExecutor(String appName, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (String name : executors.keySet()) {
                if (appName == null || appName.equals(name)) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Triggers a BEAN job of the executor registered as appName, as one shard of total; the answer
     * only says that the executor took the run, its result comes back under logId.
     */
    public ReturnT<String> trigger(String appName, int jobId, long logId, String handler, String param,
                                   int shardIndex, int shardTotal) throws Exception {
        TriggerParam trigger = new TriggerParam();
        trigger.setJobId(jobId);
        trigger.setExecutorHandler(handler);
        trigger.setExecutorParams(param);
        trigger.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.SERIAL_EXECUTION.name());
        trigger.setLogId(logId);
        trigger.setLogDateTime(System.currentTimeMillis());
        trigger.setGlueType(GlueTypeEnum.BEAN.name());
        trigger.setBroadcastIndex(shardIndex);
        trigger.setBroadcastTotal(shardTotal);

        XxlRpcReferenceBean reference = new XxlRpcReferenceBean();
        reference.setClient(NettyHttpClient.class);
        reference.setSerializer(HessianSerializer.class);
        reference.setCallType(CallType.SYNC);
        reference.setLoadBalance(LoadBalance.ROUND);
        reference.setIface(ExecutorBiz.class);
        reference.setTimeout(3000);
        reference.setAddress(executors.get(appName));
        reference.setAccessToken(accessToken);
        return ((ExecutorBiz) reference.getObject()).run(trigger);
    }

    /** Waits up to millis for the result of the run logId; null if none came. */
    public ReturnT<String> awaitResult(long logId, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (results.containsKey(logId)) {
                return results.get(logId);
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        try (XxlJobAdminStandIn admin = new XxlJobAdminStandIn(Integer.parseInt(args[0]), System.getProperty("xxl.job.accessToken"))) {
            System.out.println("admin at " + admin.getAddress() + ", waiting for an executor");
            String appName = admin.awaitExecutor(null, 120000);
            if (appName == null) {
                System.out.println("no executor registered");
                System.exit(1);
            }
            System.out.println("executor " + appName + " at " + admin.getExecutors().get(appName));
            ReturnT<String> taken = admin.trigger(appName, 1, 1, args[1], args.length > 2 ? args[2] : "", 0, 1);
            System.out.println("trigger " + args[1] + ": " + taken.getCode() + " " + taken.getMsg());
            ReturnT<String> result = admin.awaitResult(1, 120000);
            System.out.println("result: " + (result != null ? result.getCode() + " " + result.getMsg() : "none"));
        }
        System.exit(0);
    }
}
