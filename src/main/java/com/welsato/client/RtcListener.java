package com.welsato.client;

import com.alibaba.fastjson.JSONObject;

/**
 * 对外统一回调接口：
 * 业务层按 event 字符串（WEBRTC_NOT_SUPPORT / CAPTURE_STREAM_FAILED / ...）分发处理。
 */
public interface RtcListener {
    /**
     * Called on the thread that raised the event: the caller of connect, a WebRTC callback thread,
     * or the engine executor.
     */
    void onEvent(String event, JSONObject data);
}
