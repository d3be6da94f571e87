package org.webrtc;

/* Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. */
public class EglBase {

    /** The shared EGL context that renderers and codec factories are handed. */
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
