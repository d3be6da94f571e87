package com.welsato.client;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver 的 no-op 适配器，继承后只 override 关心的回调即可。
 *
 * <h3>用法</h3>
 * <pre>
 *   peerConnection.createAnswer(new SdpObserverAdapter() {
 *       @Override public void onCreateSuccess(SessionDescription sdp) {
 *           // ...
 *       }
 *   }, new MediaConstraints());
 * </pre>
 */
public abstract class SdpObserverAdapter implements SdpObserver {
  /**
   * Every callback is empty, so SDP create or set failures are silently dropped unless a subclass
   * overrides onCreateFailure or onSetFailure.
   */
  @Override public void onCreateSuccess(SessionDescription sdp) { /* no-op */ }
  @Override public void onSetSuccess() { /* no-op */ }
  @Override public void onCreateFailure(String error) { /* no-op */ }
  @Override public void onSetFailure(String error) { /* no-op */ }
}
