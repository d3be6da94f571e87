/*
 * Holds the process's single WebRTC engine. init loads the library once and builds a peer
 * connection factory whose video encoders and decoders share one EGL context. Endpoints then ask
 * the engine for peer connections, the background executor and main-thread posting. getInstance
 * works before init, but getFactory, getEglBaseContext and createPeerConnection depend on init
 * having succeeded.
 */
package com.welsato.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * WebRTC 工厂单例：持有 PeerConnectionFactory、EglBase、后台线程与主线程 Handler。
 */
public final class RtcEngine {

    /**
     * volatile so the double-checked getInstance never sees a half-built engine.
     */
    private static volatile RtcEngine instance;

    private final Context appContext;
    /**
     * A single thread, so blocking work such as the SDP posts runs one task at a time in
     * submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean initialized = false;
    private volatile boolean initFailed = false;

    private PeerConnectionFactory factory;
    private EglBase rootEglBase;

    private RtcEngine(Context context) {
        // Only the application context is kept, so the singleton holds no activity; the first
        // caller's context is the one used.
        this.appContext = context.getApplicationContext();
    }

    public static RtcEngine getInstance(Context context) {
        if (instance == null) {
            synchronized (RtcEngine.class) {
                if (instance == null) {
                    instance = new RtcEngine(context);
                }
            }
        }
        return instance;
    }

    /**
     * 同步初始化；成功后再次调用不做任何事。
     */
    public synchronized void init() {
        // Only success sets initialized. After a failure the flag stays false, and a later call
        // runs the whole sequence again.
        if (initialized) return;
        try {
            PeerConnectionFactory.InitializationOptions opts =
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions();
            // Must run before the factory builder is used.
            PeerConnectionFactory.initialize(opts);

            rootEglBase = EglBase.create();

            DefaultVideoEncoderFactory videoEncoderFactory =
                    new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(),
                            /* enableIntelVp8Encoder= */ true,
                            /* enableH264HighProfile= */ true);
            DefaultVideoDecoderFactory videoDecoderFactory =
                    new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());

            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(videoEncoderFactory)
                    .setVideoDecoderFactory(videoDecoderFactory)
                    .createPeerConnectionFactory();

            initialized = true;
            Logger.i("RtcEngine", "WebRTC initialized");
        } catch (Throwable t) {
            // Throwable also covers a native library that fails to load.
            initFailed = true;
            Logger.e("RtcEngine", "WebRTC init failed", t);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitFailed() {
        return initFailed;
    }

    public EglBase.Context getEglBaseContext() {
        // null until init has succeeded.
        return rootEglBase != null ? rootEglBase.getEglBaseContext() : null;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void runOnMain(Runnable r) {
        // On the main looper the task runs at once, inline; otherwise it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * 创建一个 PeerConnection（Unified Plan + 连续收集 ICE）。
     */
    public PeerConnection createPeerConnection(PeerConnection.Observer observer,
                                               List<PeerConnection.IceServer> iceServers) {
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan is what the transceiver calls in RtcEndpoint need; continual gathering
        // keeps collecting candidates after the first pass.
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // factory is null until init succeeds; RtcEndpoint.connect checks getFactory before
        // calling this.
        return factory.createPeerConnection(cfg, observer);
    }
}
