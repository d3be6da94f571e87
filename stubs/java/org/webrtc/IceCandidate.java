package org.webrtc;

/* Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. */
public class IceCandidate {

    public final String sdp;

    public IceCandidate(String sdp) {
        this.sdp = sdp;
    }
}
