package org.webrtc;

/* Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. */
public class AudioSource {

    public void dispose() {
    }
}
