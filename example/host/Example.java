package host;

import com.alibaba.fastjson.JSONObject;
import com.welsato.client.RtcEvents;
import com.welsato.client.WELSATOComponent;
import com.welsato.client.WELSATOModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, as a uni-app page does it: lays out the video view, creates the module, calls
 * its four methods and prints every reply and event. Runs under Robolectric, against the media
 * server at the setting "server" (see README):
 * mvn -q -Pexample test -Dserver=http://127.0.0.1:8000
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** A page's callback: prints what it gets, and tells when the connection has come to an end. */
    static final class Page implements UniJSCallback {
        private final String name;
        private volatile boolean settled;

        Page(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(name + " reply: " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(name + " event: " + data);
            JSONObject event = (JSONObject) data;
            String state = event.getString("state");
            settled |= "connected".equals(state) || "failed".equals(state)
                    || event.getString("event").equals(RtcEvents.WEBRTC_OFFER_ANWSER_EXCHANGE_FAILED);
        }

        /** Idles the main looper until the connection is up or has failed, fifteen seconds at most. */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 15_000;
            while (!settled && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            if (!settled) System.out.println(name + ": no end after 15 s");
        }
    }

    private static JSONObject options(String zlmsdpUrl) {
        JSONObject o = new JSONObject();
        o.put("zlmsdpUrl", zlmsdpUrl);
        o.put("viewId", "video1");
        o.put("debug", true);
        return o;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String api = System.getProperty("server", "http://127.0.0.1:8000") + "/index/api/webrtc?app=live&stream=test&type=";

        UniSDKInstance instance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        WELSATOComponent view = new WELSATOComponent(instance, null, new AbsComponentData("video1"));
        view.createView();
        WELSATOModule module = new WELSATOModule();
        module.mUniSDKInstance = instance;

        Page play = new Page("play");
        module.play(options(api + "play"), play);
        play.await();
        Page talk = new Page("startTalk");
        module.startTalk(options(api + "push"), talk);
        talk.await();
        module.stopTalk(new JSONObject(), new Page("stopTalk"));
        module.stopPlay(new JSONObject(), new Page("stopPlay"));

        Page again = new Page("play without zlmsdpUrl");
        module.play(options(""), again);
        again.await();

        module.onActivityDestroy();
        view.destroy();
    }
}
