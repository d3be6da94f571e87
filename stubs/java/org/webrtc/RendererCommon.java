package org.webrtc;

/* Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. */
public class RendererCommon {

    /** Told of a renderer's first frame and size changes. */
    public interface RendererEvents {
    }
}
