/*
 * Runs the module's page-facing methods against MediaServer and recording callbacks. Each test
 * gets a fresh server and module, and tearDown calls onActivityDestroy before stopping the server.
 * Tests about ordering hold the engine's executor with a task blocked on a latch, so the module's
 * calls queue behind it; they then release the latch and drain the executor and the main looper
 * before asserting.
 */
package com.welsato.client;

import static com.welsato.client.TestHost.await;
import static com.welsato.client.TestHost.module;
import static com.welsato.client.TestHost.opts;
import static com.welsato.client.TestHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** Play, stop play, talk, stop talk, the view and activity destroy, as the host joins the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class WELSATOModuleTest {

    /**
     * Connection-state events carry their state under "state", which count(STATE, ...) filters on.
     */
    private static final String STATE = RtcEvents.WEBRTC_ON_CONNECTION_STATE_CHANGE;

    private HttpServer server;
    private WELSATOModule module;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start(0);
        module = module();
    }

    @After
    public void tearDown() {
        module.onActivityDestroy();
        server.stop(0);
    }

    private String url(String type) {
        // MediaServer only answers on PATH and reads the type from the query; any other type gives
        // code 400.
        return TestHost.url(server, MediaServer.PATH + "?app=live&stream=test&type=" + type);
    }

    @Test
    public void playShowsBothRemoteTracksAndConnects() throws Exception {
        // createView registers the view's renderer under its ref, "video1" here, the same id that
        // play is given as viewId.
        WELSATOComponent view = new WELSATOComponent(module.mUniSDKInstance, null, new AbsComponentData("video1"));
        view.createView();
        TestHost.Callback cb = new TestHost.Callback();
        module.play(opts("zlmsdpUrl", url("play"), "viewId", "video1"), cb);
        await(() -> cb.count(STATE, "connected") == 1);
        JSONObject streams = cb.last(RtcEvents.WEBRTC_ON_REMOTE_STREAMS);
        // Both kinds must be flagged in the latest remote-streams event.
        assertTrue(streams.getBooleanValue("video") && streams.getBooleanValue("audio"));
        view.destroy();
    }

    @Test
    public void playHandsVideoToTheSinkOfItsViewIdAndANewPlayClosesTheOldOne() throws Exception {
        List<VideoFrame> frames = new CopyOnWriteArrayList<>();
        // Registering the recording sink under "probe" lets play find it through viewId; it
        // collects every frame delivered.
        VideoSink sink = frames::add;
        ComponentRegistry.register("probe", sink);
        TestHost.Callback first = new TestHost.Callback();
        TestHost.Callback second = new TestHost.Callback();
        // With the executor held, both plays are only queued, so the second call happens before
        // the first exchange has run.
        CountDownLatch gate = holdExecutor();
        module.play(opts("zlmsdpUrl", url("play"), "viewId", "probe"), first);
        module.play(opts("zlmsdpUrl", url("play"), "viewId", "probe"), second);
        gate.countDown();
        // Waits for both the single connection and at least one frame reaching the probe sink.
        await(() -> second.count(STATE, "connected") == 1 && !frames.isEmpty());
        // Lets any late work queued for the first play run before checking that its callback
        // stayed silent.
        drain();
        assertEquals(0, first.events.size());
        assertEquals(1, second.count(STATE, "connected"));
        // The registry falls back to the last registered sink, so the probe is removed to keep it
        // from answering later lookups.
        ComponentRegistry.unregister("probe", sink);
    }

    @Test
    public void stopPlayRepliesOkAndDropsLaterEvents() throws Exception {
        TestHost.Callback cb = new TestHost.Callback();
        TestHost.Callback reply = new TestHost.Callback();
        assertSilentAfter(() -> module.play(opts("zlmsdpUrl", url("play")), cb),
                () -> module.stopPlay(null, reply), cb);
        assertEquals(opts("code", 0, "msg", "ok"), reply.replies.get(0));
    }

    @Test
    public void talkSendsOneAudioSectionAndConnects() throws Exception {
        List<String> offers = new CopyOnWriteArrayList<>();
        // Records each raw offer before answering, so the test can inspect what the module sent; 9
        // is only the port text written into the answer's candidate line.
        HttpServer recorder = TestHost.serve(offer -> {
            offers.add(offer);
            return MediaServer.answer(offer, "push", 9);
        });
        TestHost.Callback cb = new TestHost.Callback();
        module.startTalk(opts("zlmsdpUrl", TestHost.url(recorder, MediaServer.PATH)), cb);
        await(() -> cb.count(STATE, "connected") == 1);
        recorder.stop(0);
        // The first event must be the local stream, audio only, before any connection state.
        JSONObject local = cb.events.get(0);
        assertEquals(RtcEvents.WEBRTC_ON_LOCAL_STREAM, local.getString("event"));
        assertTrue(local.getBooleanValue("audio") && !local.getBooleanValue("video"));
        // Splitting on "\r\nm=" gives the session header plus one piece per m-section, so two
        // pieces means exactly one section; "a=send" matches both sendonly and sendrecv.
        String[] sections = offers.get(0).split("\r\nm=");
        assertEquals(2, sections.length);
        assertTrue(sections[1].startsWith("audio") && sections[1].contains("a=send"));
    }

    @Test
    public void stopTalkRepliesOkAndDropsLaterEvents() throws Exception {
        TestHost.Callback cb = new TestHost.Callback();
        TestHost.Callback reply = new TestHost.Callback();
        assertSilentAfter(() -> module.startTalk(opts("zlmsdpUrl", url("push")), cb),
                () -> module.stopTalk(null, reply), cb);
        assertEquals(opts("code", 0, "msg", "ok"), reply.replies.get(0));
    }

    @Test
    public void theViewRegistersItsRendererUnderItsRefUntilDestroyed() {
        // The four-argument constructor passes a type of 0 through to the base class.
        WELSATOComponent view = new WELSATOComponent(module.mUniSDKInstance, null, 0, new AbsComponentData("video2"));
        view.createView();
        VideoSink renderer = view.getRenderer();
        assertSame(renderer, ComponentRegistry.find("video2"));
        view.destroy();
        // After destroy, find can still return another registered sink as the fallback, hence
        // assertNotSame rather than assertNull.
        assertNotSame(renderer, ComponentRegistry.find("video2"));
    }

    @Test
    public void activityDestroyUnbindsBothCallbacks() throws Exception {
        TestHost.Callback play = new TestHost.Callback();
        TestHost.Callback talk = new TestHost.Callback();
        // Both play and talk are started, yet onActivityDestroy alone must silence both callbacks.
        assertSilentAfter(() -> {
            module.play(opts("zlmsdpUrl", url("play")), play);
            module.startTalk(opts("zlmsdpUrl", url("push")), talk);
        }, module::onActivityDestroy, play, talk);
    }

    /** Starts with the exchange held back, stops, lets it go: no callback hears anything more. */
    private void assertSilentAfter(Runnable start, Runnable stop, TestHost.Callback... callbacks) throws Exception {
        // The gate holds the executor, so start only queues the exchanges; the counts taken next
        // are the events start raised before any exchange ran.
        CountDownLatch gate = holdExecutor();
        start.run();
        int[] before = new int[callbacks.length];
        for (int i = 0; i < callbacks.length; i++) before[i] = callbacks[i].events.size();
        // stop runs while the exchange is still queued, so any event counted after it comes from
        // work that ran after the stop.
        stop.run();
        gate.countDown();
        // Waits for the queued exchanges and runs what they posted; equal counts afterwards mean
        // nothing more reached any callback.
        drain();
        for (int i = 0; i < callbacks.length; i++) assertEquals(before[i], callbacks[i].events.size());
    }

    private static CountDownLatch holdExecutor() {
        CountDownLatch gate = new CountDownLatch(1);
        // Later tasks wait behind this one only if the executor runs one task at a time; the
        // ordering tests depend on that.
        RtcEngine.getInstance(RuntimeEnvironment.getApplication()).getExecutor().execute(() -> {
            try {
                // An interrupt just ends the wait and releases what is queued behind.
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        return gate;
    }

    /** Waits for every exchange in the engine's queue, then runs what they posted. */
    private static void drain() throws Exception {
        // The empty task's future completes once the tasks ahead of it have run, or throws
        // TimeoutException after ten seconds; idling then runs the callbacks they posted to the
        // main looper.
        RtcEngine.getInstance(RuntimeEnvironment.getApplication()).getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
