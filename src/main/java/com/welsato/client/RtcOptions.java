package com.welsato.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * 业务层传入的 RTC 选项，由 JSON 对象解析而来。
 */
public final class RtcOptions {

    /**
     * 目标视图 id，对应 options 的 {@code viewId} 字段。
     */
    public String viewId;

    /**
     * WebRTC HTTP 信令地址，对应 options 的 {@code zlmsdpUrl}（或 {@code url}）字段。
     */
    public String zlmsdpUrl = "";

    /**
     * 是否开启 debug 日志，对应 options 的 {@code debug} 字段。
     */
    public boolean debug = false;

    /**
     * 是否启用音频，对应 options 的 {@code audioEnable} 字段。
     */
    public boolean audioEnable = true;

    /**
     * 是否启用视频，对应 options 的 {@code videoEnable} 字段。
     */
    public boolean videoEnable = true;

    /**
     * RECV_ONLY 模式（只收不推），对应 options 的 {@code recvOnly} 字段。
     */
    public boolean recvOnly = false;

    /**
     * 是否使用摄像头，对应 options 的 {@code useCamera} 字段。
     */
    public boolean useCamera = true;

    /**
     * 是否使用数据通道，对应 options 的 {@code usedatachannel} 字段。
     */
    public boolean usedatachannel = false;

    /**
     * 是否启用 simulcast，对应 options 的 {@code simulcast} 字段。
     */
    public boolean simulcast = false;

    /**
     * ICE servers 列表。
     */
    public List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    /**
     * Null input gives all defaults, and absent keys keep their defaults.
     */
    public static RtcOptions from(JSONObject options) {
        RtcOptions o = new RtcOptions();
        if (options == null) return o;

        // zlmsdpUrl wins. url is read only when the zlmsdpUrl key is absent.
        if (options.containsKey("zlmsdpUrl")) o.zlmsdpUrl = options.getString("zlmsdpUrl");
        else if (options.containsKey("url")) o.zlmsdpUrl = options.getString("url");
        // getBooleanValue yields false for a key that is present with a null value, overriding a
        // true default.
        if (options.containsKey("debug")) o.debug = options.getBooleanValue("debug");
        if (options.containsKey("audioEnable")) o.audioEnable = options.getBooleanValue("audioEnable");
        if (options.containsKey("videoEnable")) o.videoEnable = options.getBooleanValue("videoEnable");
        if (options.containsKey("recvOnly")) o.recvOnly = options.getBooleanValue("recvOnly");
        if (options.containsKey("useCamera")) o.useCamera = options.getBooleanValue("useCamera");
        if (options.containsKey("usedatachannel")) o.usedatachannel = options.getBooleanValue("usedatachannel");
        if (options.containsKey("simulcast")) o.simulcast = options.getBooleanValue("simulcast");

        if (options.containsKey("viewId")) o.viewId = options.getString("viewId");

        // Always replaced. A missing array gives an empty list, meaning no STUN or TURN servers.
        o.iceServers = parseIceServers(options.getJSONArray("iceServers"));
        return o;
    }

    private static List<PeerConnection.IceServer> parseIceServers(JSONArray arr) {
        List<PeerConnection.IceServer> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.size(); i++) {
            JSONObject s = arr.getJSONObject(i);
            if (s == null) continue;
            // urls is read as one string. Entries with a missing or empty urls are skipped.
            String url = s.getString("urls");
            if (url == null || url.length() == 0) continue;
            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(url);
            // Both are optional, and credential becomes the server's password.
            if (s.containsKey("username")) b.setUsername(s.getString("username"));
            if (s.containsKey("credential")) b.setPassword(s.getString("credential"));
            list.add(b.createIceServer());
        }
        return list;
    }
}
