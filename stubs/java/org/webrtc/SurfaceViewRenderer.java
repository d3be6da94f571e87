package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/*
 * Stand-in for the WebRTC Android library's video view: a plain SurfaceView that takes frames and
 * draws nothing, since the renderer's EGL code cannot run on this JVM.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
