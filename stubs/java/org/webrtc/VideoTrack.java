package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. The stream
 * has no pictures, so each sink that is added is handed one blank frame.
 */
public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack() {
        super("video");
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        sink.onFrame(new VideoFrame());
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
