/*
 * Exposes play, stopPlay, startTalk and stopTalk to JavaScript, each running off the UI thread.
 * play and startTalk turn the JS options into RtcOptions and force the mode: receive-only for
 * play, sending with audio only for talk. Each then replaces any running endpoint of the same kind
 * and connects, and results arrive later through a listener that reads the callback stored for
 * that kind. The stop methods and activity teardown close endpoints and clear the stored
 * callbacks, which silences their listeners. The RtcEngine is created lazily on first use.
 */
package com.welsato.client;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.VideoSink;

/**
 * WELSATO 原生原子能力包装：play / stopPlay / startTalk / stopTalk。
 *
 * <h3>异步回调契约</h3>
 * <p>连接过程中的事件都通过 {@link UniJSCallback#invokeAndKeepAlive} 多次回调，
 * 每次回调的 JSON 中 {@code event} 字段为事件名。
 */
public class WELSATOModule extends UniModule {

  private static final String TAG = "WELSATOModule";

  /**
   * Set lazily by engine(); listeners also read it to decide which thread delivers events.
   */
  private RtcEngine engine;
  private RtcEndpoint playEndpoint;
  private RtcEndpoint talkEndpoint;

  // play 与 talk 各自持有回调
  private final AtomicReference<UniJSCallback> playCallback = new AtomicReference<>();
  private final AtomicReference<UniJSCallback> talkCallback = new AtomicReference<>();

  /**
   * Uses the uni-app instance's context when present, otherwise the WX instance's.
   */
  private RtcEngine engine() {
    if (engine == null) {
      engine = RtcEngine.getInstance(
          mUniSDKInstance != null ? mUniSDKInstance.getContext() : mWXSDKInstance.getContext());
      engine.init();
    }
    return engine;
  }

  @UniJSMethod(uiThread = false)
  public void play(JSONObject opts, UniJSCallback callback) {
    RtcEngine e = engine();
    if (e == null || !e.isInitialized()) {
      replyError(callback, RtcEvents.WEBRTC_NOT_SUPPORT, "WebRTC not initialized");
      return;
    }
    if (playEndpoint != null) {
      playEndpoint.close();
      playEndpoint = null;
    }
    RtcOptions rtcOpts = RtcOptions.from(opts);
    rtcOpts.recvOnly = true;
    // 先记录回调，再创建 Endpoint
    playCallback.set(callback);
    RtcListener listener = makeListener(playCallback);
    playEndpoint = new RtcEndpoint(e, rtcOpts, listener);

    // 视频 sink 在 connect() 之前装好
    VideoSink sink = ComponentRegistry.find(rtcOpts.viewId);
    playEndpoint.setVideoSink(sink);

    playEndpoint.connect();
    // 异步结果通过 playCallback 回调
  }

  @UniJSMethod(uiThread = false)
  public void stopPlay(JSONObject opts, UniJSCallback callback) {
    if (playEndpoint != null) {
      playEndpoint.close();
      playEndpoint = null;
    }
    // Clearing the callback makes this listener drop any later events.
    playCallback.set(null);
    replyOk(callback);
  }

  @UniJSMethod(uiThread = false)
  public void startTalk(JSONObject opts, UniJSCallback callback) {
    RtcEngine e = engine();
    if (e == null || !e.isInitialized()) {
      replyError(callback, RtcEvents.WEBRTC_NOT_SUPPORT, "WebRTC not initialized");
      return;
    }
    if (talkEndpoint != null) {
      talkEndpoint.close();
      talkEndpoint = null;
    }
    RtcOptions rtcOpts = RtcOptions.from(opts);
    rtcOpts.recvOnly = false;
    rtcOpts.audioEnable = true;
    rtcOpts.videoEnable = false;
    talkCallback.set(callback);
    RtcListener listener = makeListener(talkCallback);
    talkEndpoint = new RtcEndpoint(e, rtcOpts, listener);
    talkEndpoint.connect();
    // 异步结果通过 talkCallback 回调
  }

  @UniJSMethod(uiThread = false)
  public void stopTalk(JSONObject opts, UniJSCallback callback) {
    if (talkEndpoint != null) {
      talkEndpoint.close();
      talkEndpoint = null;
    }
    talkCallback.set(null);
    replyOk(callback);
  }

  /**
   * 创建一个绑定到指定 AtomicReference 回调的 RtcListener。
   * engine 存在时回调 post 到 engine 主线程执行。
   */
  private RtcListener makeListener(AtomicReference<UniJSCallback> ref) {
    // For example, an event with null detail becomes a JSON object holding only the event field.
    // It is sent with invokeAndKeepAlive so the JS callback can fire again, and goes through
    // engine.runOnMain when an engine exists.
    return (event, detail) -> {
      UniJSCallback cb = ref.get();
      if (cb == null) return;
      if (detail == null) detail = new JSONObject();
      detail.put("event", event);
      RtcEngine e = engine;
      if (e != null) {
        final JSONObject payload = detail;
        e.runOnMain(() -> cb.invokeAndKeepAlive(payload));
      } else {
        cb.invokeAndKeepAlive(detail);
      }
    };
  }

  private void replyOk(UniJSCallback callback) {
    if (callback == null) return;
    JSONObject r = new JSONObject();
    r.put("code", 0);
    r.put("msg", "ok");
    callback.invoke(r);
  }

  /**
   * Sends a one-shot invoke with code -1 and the event name, where replyOk sends code 0 and msg
   * ok.
   */
  private void replyError(UniJSCallback callback, String event, String msg) {
    if (callback == null) return;
    JSONObject r = new JSONObject();
    r.put("event", event);
    r.put("code", -1);
    r.put("msg", msg);
    callback.invoke(r);
  }

  @Override
  public void onActivityDestroy() {
    super.onActivityDestroy();
    // 关闭两个 Endpoint 并解绑回调
    if (playEndpoint != null) {
      playEndpoint.close();
      playEndpoint = null;
    }
    if (talkEndpoint != null) {
      talkEndpoint.close();
      talkEndpoint = null;
    }
    playCallback.set(null);
    talkCallback.set(null);
  }
}
