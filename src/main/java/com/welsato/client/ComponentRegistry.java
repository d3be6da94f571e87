/*
 * Keeps a process-wide registry of video sinks so a sink can be found by player id. register adds
 * a sink to an ordered list and, given a non-empty id, to the id map; find falls back to the last
 * sink in the list when the id is missing or unknown.
 */
package com.welsato.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.VideoSink;

/**
 * 统一管理 WebRTC 的 VideoSink：按 id 登记，查找不到时退化为最后登记的一个。
 */
public final class ComponentRegistry {

    private static final Map<String, VideoSink> BY_REF = new ConcurrentHashMap<>();
    private static final List<VideoSink> ALL = new ArrayList<>();

    private ComponentRegistry() {}

    public static synchronized void register(String playerId, VideoSink sink) {
        if (sink == null) return;
        // The list holds each sink once, so registering it again under another id keeps its old
        // position for the fallback.
        if (!ALL.contains(sink)) ALL.add(sink);
        if (playerId != null && !playerId.isEmpty()) {
            BY_REF.put(playerId, sink);
        }
    }

    public static synchronized void unregister(String playerId, VideoSink sink) {
        ALL.remove(sink);
        if (playerId != null && !playerId.isEmpty()) {
            BY_REF.remove(playerId);
        }
    }

    /**
     * 找到 playerId 对应的 VideoSink；若未找到，则退化为列表最后一个 VideoSink。
     */
    public static VideoSink find(String playerId) {
        if (playerId != null && !playerId.isEmpty()) {
            VideoSink s = BY_REF.get(playerId);
            if (s != null) return s;
        }
        synchronized (ComponentRegistry.class) {
            return ALL.isEmpty() ? null : ALL.get(ALL.size() - 1);
        }
    }
}
