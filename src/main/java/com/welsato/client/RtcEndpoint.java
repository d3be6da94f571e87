/*
 * Drives one WebRTC session against an HTTP signalling URL. connect builds a peer connection
 * through RtcEngine and either captures local audio or adds receive-only transceivers. It then
 * creates an offer, applies it locally, posts it on the engine's background executor and applies
 * the returned answer. The class is also the connection's observer, so remote tracks, ICE failure
 * and connection state come back through the callbacks below and become RtcEvents names with small
 * JSON payloads. Renderer attachment is split between setVideoSink and onAddTrack so either may
 * come first, and every addSink and removeSink call goes through runOnMain.
 */
package com.welsato.client;

import com.alibaba.fastjson.JSONObject;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * 单路 WebRTC 端点：负责 PeerConnection、本地采集 / 收流、offer/answer HTTP 交换、事件分发。
 *
 * <p>onAddTrack 里保存 remoteVideoTrack，外部调用 {@link #setVideoSink(VideoSink)} 才真正附加
 * 渲染器；渲染器先于或晚于远端视频轨到达都能挂载。
 */
public class RtcEndpoint implements PeerConnection.Observer {
    private static final String TAG = "RtcEndpoint";

    private final RtcEngine engine;
    private final RtcOptions options;
    /**
     * May be null; dispatch then drops every event.
     */
    private final RtcListener listener;

    /**
     * Created in connect and set to null by close; the answer step checks it under the lock before
     * use.
     */
    private PeerConnection pc;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;

    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private AudioSource localAudioSource;

    /**
     * Kept even while no remote video track exists, so onAddTrack can attach it when the track
     * arrives.
     */
    private VideoSink videoSink;
    /**
     * volatile because main-thread runnables read it without holding the lock that close sets it
     * under.
     */
    private volatile boolean closed = false;

    /**
     * 对应 kind 的远端轨是否已到达，用于 WEBRTC_ON_REMOTE_STREAMS 事件。
     */
    private boolean remoteAudioArrived = false;
    /**
     * Set only to true and never reset, so later events still report tracks already seen.
     */
    private boolean remoteVideoArrived = false;

    public RtcEndpoint(RtcEngine engine, RtcOptions options, RtcListener listener) {
        this.engine = engine;
        this.options = options;
        this.listener = listener;
        // Logger's switch is static, so the last endpoint constructed decides logging for all
        // endpoints.
        Logger.setDebug(options.debug);
    }

    /**
     * 建立连接。所有事件通过 listener 回调。
     */
    public void connect() {
        // A null engine or one without a factory (init failed or never ran) yields
        // WEBRTC_NOT_SUPPORT with a msg payload, and no connection is made.
        if (engine == null || engine.getFactory() == null) {
            dispatch(RtcEvents.WEBRTC_NOT_SUPPORT, msg("WebRTC not initialized"));
            return;
        }
        try {
            pc = engine.createPeerConnection(this, options.iceServers);
        } catch (Throwable t) {
            Logger.e(TAG, "create peer connection failed", t);
            dispatch(RtcEvents.WEBRTC_NOT_SUPPORT, msg(t.getMessage()));
            return;
        }

        // Publishing needs recvOnly false and at least one kind enabled. For example, recvOnly
        // false with audioEnable and videoEnable both false goes to receive, which adds no
        // transceivers but still sends an offer.
        if (!options.recvOnly && (options.audioEnable || options.videoEnable)) {
            start();
        } else {
            receive();
        }
    }

    /**
     * 挂上渲染器。如果远端视频轨已经在，立即 addSink；
     * 否则等待 onAddTrack 完成后自动挂载。
     */
    public void setVideoSink(VideoSink sink) {
        // Captured before the field changes so the queued runnable removes the sink that was
        // attached, not the new one.
        final VideoSink old = this.videoSink;
        this.videoSink = sink;
        // If the remote video track is not here yet, the sink is only stored, and onAddTrack
        // attaches it later. A sink set before is taken off the track.
        if (remoteVideoTrack != null) {
            engine.runOnMain(() -> {
                // The runnable may run after close; the check keeps it from touching a released
                // track.
                if (closed) return;
                VideoTrack t = remoteVideoTrack;
                if (t != null && old != null) t.removeSink(old);
                // Passing null only detaches the old sink.
                if (t != null && sink != null) t.addSink(sink);
            });
        }
    }

    /**
     * Receive-only transceivers make the offer ask only to receive the enabled kinds.
     */
    private void receive() {
        if (options.videoEnable) {
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        }
        if (options.audioEnable) {
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        }
        createOfferAndSend();
    }

    /**
     * Only audio is captured here; the source and track stay in fields so close can disable and
     * dispose them.
     */
    private void start() {
        try {
            if (options.audioEnable) {
                MediaConstraints mc = new MediaConstraints();
                localAudioSource = engine.getFactory().createAudioSource(mc);
                localAudioTrack = engine.getFactory().createAudioTrack("ZLMAUDIO0", localAudioSource);
                localAudioTrack.setEnabled(true);
                // SEND_RECV lets the same transceiver also carry remote audio back.
                pc.addTransceiver(localAudioTrack,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
            }
            // Sent before the offer is created, with audio true only if the local track was made.
            dispatch(RtcEvents.WEBRTC_ON_LOCAL_STREAM, localStreamEvent());
            createOfferAndSend();
        } catch (Throwable t) {
            Logger.e(TAG, "capture stream failed", t);
            dispatch(RtcEvents.CAPTURE_STREAM_FAILED, msg(t.getMessage()));
        }
    }

    /**
     * Offer creation and setLocalDescription are chained through callbacks, so the offer is posted
     * only after it is applied locally. A failure at either step sends an exchange-failed event
     * with code -1.
     */
    private void createOfferAndSend() {
        pc.createOffer(new SdpObserverAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                Logger.i(TAG, "offer created");
                pc.setLocalDescription(new SdpObserverAdapter() {
                    @Override
                    public void onSetSuccess() {
                        sendOffer(offer);
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Logger.e(TAG, "setLocalDescription failed: " + error);
                        dispatch(RtcEvents.WEBRTC_OFFER_ANWSER_EXCHANGE_FAILED, offerFail(-1, "setLocalDescription failed: " + error));
                    }
                }, offer);
            }

            @Override
            public void onCreateFailure(String error) {
                Logger.e(TAG, "createOffer failed: " + error);
                dispatch(RtcEvents.WEBRTC_OFFER_ANWSER_EXCHANGE_FAILED, offerFail(-1, "createOffer failed: " + error));
            }
        }, new MediaConstraints());
    }

    /**
     * Runs the blocking HTTP post on the engine's single-thread executor; the answer is applied
     * only if the endpoint is still open.
     */
    private void sendOffer(SessionDescription offer) {
        engine.getExecutor().execute(() -> {
            SdpHttpClient.Result r = SdpHttpClient.postOffer(options.zlmsdpUrl, offer.description);
            // close holds the same lock, so pc is not disposed between the checks and its use.
            synchronized (this) {
                if (closed) return;
                if (pc == null) return;

                // A transport or HTTP error, or any non-zero server code, ends the exchange with
                // that code and message. For example, HTTP 404 gives code 404, and a timeout gives
                // -1.
                if (r.ioError || r.code != 0) {
                    dispatch(RtcEvents.WEBRTC_OFFER_ANWSER_EXCHANGE_FAILED, offerFail(r.code, r.msg));
                    return;
                }

                Logger.i(TAG, "answer received");
                SessionDescription answer = new SessionDescription(
                        SessionDescription.Type.ANSWER, r.sdp);

                // A failure here is only logged; no event is dispatched for it.
                pc.setRemoteDescription(new SdpObserverAdapter() {
                    @Override
                    public void onSetSuccess() {
                        Logger.i(TAG, "setRemoteDescription success");
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Logger.e(TAG, "setRemoteDescription failed: " + error);
                    }
                }, answer);
            }
        });
    }

    // ---------- PeerConnection.Observer ----------

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        MediaStreamTrack track = receiver.track();
        // A receiver without a track is ignored and sends no event.
        if (track == null) return;

        Logger.i(TAG, "onAddTrack: " + track.kind());

        if ("video".equals(track.kind())) {
            // The kind string decides the cast, so only a video kind reaches the VideoTrack cast.
            remoteVideoTrack = (VideoTrack) track;
            remoteVideoArrived = true;
            // Read once here; a sink set after this point is attached by setVideoSink, which then
            // sees remoteVideoTrack set.
            final VideoSink sink = videoSink;
            if (sink != null) {
                engine.runOnMain(() -> {
                    if (closed) return;
                    VideoTrack t = remoteVideoTrack;
                    if (t != null) t.addSink(sink);
                });
            }
        } else if ("audio".equals(track.kind())) {
            remoteAudioTrack = (AudioTrack) track;
            // For example, audio arriving first gives {audio:true, video:false}, and the later
            // video track gives {audio:true, video:true}.
            remoteAudioArrived = true;
        }

        // 每次 onAddTrack 后都重新 dispatch，事件携带目前已到达的 audio / video 状态。
        dispatch(RtcEvents.WEBRTC_ON_REMOTE_STREAMS, remoteStreamEvent());
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logger.i(TAG, "ice connection state: " + iceConnectionState);
        // Only FAILED produces an event; other ICE states are just logged.
        if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            dispatch(RtcEvents.WEBRTC_ICE_CANDIDATE_ERROR, msg("ICE connection failed"));
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // 本地 candidate 不单独发送，只记录日志
        if (iceCandidate != null) {
            Logger.i(TAG, "local ICE candidate: " + iceCandidate.sdp);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // Every state change, including new and closed, is forwarded as a lower-case string.
        String state = connectionStateToString(newState);
        Logger.i(TAG, "connection state: " + state);
        dispatch(RtcEvents.WEBRTC_ON_CONNECTION_STATE_CHANGE, stateEvent(state));
    }

    // ---------- 收尾 ----------

    public synchronized void close() {
        // Makes close run once. Because the flag is set first under the lock, the answer step and
        // queued main-thread runnables skip the objects released below.
        if (closed) return;
        closed = true;
        Logger.i(TAG, "close endpoint");

        // Copied into locals because the fields are nulled below before the main-thread runnable
        // runs.
        VideoSink localSink = videoSink;
        VideoTrack localRemote = remoteVideoTrack;
        if (localSink != null && localRemote != null) {
            engine.runOnMain(() -> {
                try {
                    localRemote.removeSink(localSink);
                } catch (Throwable ignored) {
                }
            });
        }
        videoSink = null;
        remoteVideoTrack = null;
        remoteAudioTrack = null;

        if (localAudioTrack != null) {
            try {
                localAudioTrack.setEnabled(false);
            } catch (Throwable ignored) {
            }
            localAudioTrack = null;
        }
        localVideoTrack = null;

        if (pc != null) {
            try {
                // Errors are swallowed so close still goes on to release the audio source.
                pc.dispose();
            } catch (Throwable ignored) {
            }
            pc = null;
        }
        // The source is not the connection's, so it is released after the connection.
        if (localAudioSource != null) {
            localAudioSource.dispose();
            localAudioSource = null;
        }
    }

    /**
     * Read without the lock; volatile makes a finished close visible to other threads.
     */
    public boolean isClosed() {
        return closed;
    }

    // ---------- 辅助 ----------

    private void dispatch(String event, JSONObject data) {
        // Runs on whichever thread raised the event: the caller's, the executor, or a connection
        // callback.
        if (listener != null) listener.onEvent(event, data);
    }

    private static JSONObject msg(String m) {
        JSONObject o = new JSONObject();
        // A null message becomes an empty string, so the payload always has msg.
        o.put("msg", m == null ? "" : m);
        return o;
    }

    private static JSONObject offerFail(int code, String m) {
        JSONObject o = new JSONObject();
        // The server's code, the HTTP status, or -1 for local failures.
        o.put("code", code);
        o.put("msg", m == null ? "" : m);
        return o;
    }

    private static JSONObject stateEvent(String state) {
        JSONObject o = new JSONObject();
        o.put("state", state);
        return o;
    }

    private JSONObject remoteStreamEvent() {
        JSONObject o = new JSONObject();
        o.put("audio", remoteAudioArrived);
        o.put("video", remoteVideoArrived);
        return o;
    }

    private JSONObject localStreamEvent() {
        JSONObject o = new JSONObject();
        o.put("audio", localAudioTrack != null);
        o.put("video", localVideoTrack != null);
        return o;
    }

    private static String connectionStateToString(PeerConnection.PeerConnectionState state) {
        // null and any unlisted state map to unknown.
        if (state == null) return "unknown";
        switch (state) {
            case NEW:
                return "new";
            case CONNECTING:
                return "connecting";
            case CONNECTED:
                return "connected";
            case DISCONNECTED:
                return "disconnected";
            case FAILED:
                return "failed";
            case CLOSED:
                return "closed";
            default:
                return "unknown";
        }
    }
}
