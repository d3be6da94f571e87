package org.webrtc;

/* Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. */
public abstract class MediaStreamTrack {

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String kind;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    /** "audio" or "video". */
    public String kind() {
        return kind;
    }

    public boolean setEnabled(boolean enable) {
        return true;
    }
}
