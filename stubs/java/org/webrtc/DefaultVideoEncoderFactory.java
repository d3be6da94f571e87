package org.webrtc;

/* Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. */
public class DefaultVideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
