/*
 * Shared helpers for the Robolectric tests: a page callback that records what it gets, a module
 * wired to the test application, a JSON builder, a loop that idles the main looper until a
 * condition holds, and loopback HTTP servers. A test typically starts a server, points zlmsdpUrl
 * at url(server, path), calls the module with a Callback and waits through await on that
 * callback's lists.
 */
package com.welsato.client;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's side for the tests: the page's callbacks, the main looper, and small HTTP servers. */
final class TestHost {

    private TestHost() {}

    /** A page callback that keeps every reply and every event. */
    static final class Callback implements UniJSCallback {
        /**
         * Copy-on-write lists, so a test can iterate or stream them while callbacks are still
         * being added.
         */
        final List<JSONObject> replies = new CopyOnWriteArrayList<>();
        final List<JSONObject> events = new CopyOnWriteArrayList<>();

        @Override public void invoke(Object data) { replies.add((JSONObject) data); }

        @Override public void invokeAndKeepAlive(Object data) { events.add((JSONObject) data); }

        JSONObject last(String event) {
            JSONObject found = null;
            // found is overwritten on every match, so the result is the latest matching event, or
            // null when none matches.
            for (JSONObject e : events) if (event.equals(e.getString("event"))) found = e;
            return found;
        }

        long count(String event, String state) {
            // equals is called on the arguments, so an event without an "event" or "state" key
            // simply does not match.
            return events.stream().filter(e -> event.equals(e.getString("event")) && state.equals(e.getString("state"))).count();
        }
    }

    static WELSATOModule module() {
        WELSATOModule module = new WELSATOModule();
        // The module is given its instance directly, in the field that the host would set.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }

    static JSONObject opts(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        // Keys and values are read in pairs: opts("code", 0) gives {"code":0}; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** Idles the main looper until done, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // Checked before each idle, so a condition that already holds returns at once and a
            // timeout fails the test instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what has been posted to the main looper; the sleep gives background work time
            // to post more.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** A loopback server that answers every POST with HTTP 200 and reply(body). */
    static HttpServer serve(UnaryOperator<String> reply) throws Exception {
        // Port 0 picks a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The context is "/", so every path and method reaches this handler; the body is
            // decoded as UTF-8 before reply sees it.
            byte[] body = reply.apply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the encoded reply, so non-ASCII replies are sized
            // correctly.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
