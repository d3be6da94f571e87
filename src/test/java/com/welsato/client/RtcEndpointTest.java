/*
 * Drives an RtcEndpoint directly against loopback HTTP servers and records every event it raises
 * in a queue, so each test reads the events in the order they were added.
 */
package com.welsato.client;

import static com.welsato.client.TestHost.opts;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtcEndpointTest {

    /**
     * Filled by the endpoint's listener; next() waits up to ten seconds for each entry, because
     * the exchange finishes after connect() returns.
     */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    private RtcEndpoint play(String url) {
        RtcEngine engine = RtcEngine.getInstance(RuntimeEnvironment.getApplication());
        engine.init();
        // Builds a receive-only play endpoint with video off; the listener wraps each event name
        // and its data into one JSON object.
        RtcOptions options = RtcOptions.from(opts("zlmsdpUrl", url, "videoEnable", false));
        options.recvOnly = true;
        RtcEndpoint endpoint = new RtcEndpoint(engine, options, (event, data) -> events.add(opts("event", event, "data", data)));
        endpoint.connect();
        return endpoint;
    }

    private JSONObject next() throws InterruptedException {
        JSONObject e = events.poll(10, TimeUnit.SECONDS);
        // A timeout gives an event named "none" rather than null, so the assertion fails on the
        // name instead of with a NullPointerException.
        return e == null ? opts("event", "none") : e;
    }

    @Test
    public void aServerErrorCodeEndsTheExchangeWithThatCodeAndMsg() throws Exception {
        HttpServer media = MediaServer.start(0);
        // "type=other" fails MediaServer's type=(play|push) match, so it answers HTTP 200 with
        // code 400 and that message, which the endpoint must pass through unchanged.
        RtcEndpoint endpoint = play(TestHost.url(media, MediaServer.PATH + "?type=other"));
        JSONObject e = next();
        endpoint.close();
        media.stop(0);
        assertEquals(RtcEvents.WEBRTC_OFFER_ANWSER_EXCHANGE_FAILED, e.getString("event"));
        assertEquals(opts("code", 400, "msg", "type must be play or push"), e.getJSONObject("data"));
    }

    @Test
    public void anAnswerWithoutCandidateFailsIce() throws Exception {
        // The answer arrives as JSON text with escaped line breaks, so the pattern deletes from
        // "a=candidate" up to the next backslash and leaves the rest of the answer valid.
        HttpServer media = TestHost.serve(offer -> MediaServer.answer(offer, "play", 9).replaceAll("a=candidate[^\\\\]*", ""));
        RtcEndpoint endpoint = play(TestHost.url(media, "/"));
        // Expected order: the remote streams first, since tracks are still added, then the ICE
        // error, then a state event whose data is only {state: failed}.
        assertEquals(RtcEvents.WEBRTC_ON_REMOTE_STREAMS, next().getString("event"));
        assertEquals(RtcEvents.WEBRTC_ICE_CANDIDATE_ERROR, next().getString("event"));
        assertEquals(opts("state", "failed"), next().getJSONObject("data"));
        endpoint.close();
        media.stop(0);
    }

    @Test
    public void noEngineIsNotSupported() {
        // poll() does not wait here, so a null engine must be reported synchronously inside
        // connect().
        new RtcEndpoint(null, new RtcOptions(), (event, data) -> events.add(opts("event", event))).connect();
        assertEquals(RtcEvents.WEBRTC_NOT_SUPPORT, events.poll().getString("event"));
    }
}
