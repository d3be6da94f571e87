/*
 * Unlike the WebRTC library, whose observer and SDP callbacks arrive later on its own signaling
 * thread, every callback here runs synchronously inside the call that causes it, and the
 * connection state depends only on whether the answer text contains a candidate line, with no ICE
 * or media at all.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the WebRTC Android library, whose native engine cannot load on this JVM. It writes
 * the offer from its transceivers, checks the answer against it, hands on a remote track for each
 * section that the answer sends and it receives, and reports the connection up when the answer
 * gives a candidate, failed when not. Callbacks run on the calling thread; after dispose none comes.
 */
public class PeerConnection {

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    public enum SignalingState {}

    public enum IceGatheringState {}

    public enum IceConnectionState { CHECKING, CONNECTED, FAILED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public static class IceServer {

        /**
         * The URL, username and password are ignored here, as are the ICE servers handed to
         * RTCConfiguration; the library uses them for ICE.
         */
        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile boolean disposed = false;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
                                         RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        return addTransceiver("video".equals(track.kind()) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, init);
    }

    /**
     * The constraints are ignored in this stub.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver t = transceivers.get(i);
            boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\n")
                    .append("a=").append(t.direction.name().toLowerCase().replace("_", "")).append("\r\n");
        }
        if (!disposed) sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        if (!disposed) sdpObserver.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SessionDescription offer = localDescription;
        String error = offer == null ? "no local offer is set" : null;
        List<String[]> offered = offer == null ? null : sections(offer.description);
        List<String[]> answered = sections(sdp.description);
        if (error == null && offered.size() != answered.size()) {
            error = "the answer has " + answered.size() + " m-sections, the offer " + offered.size();
        }
        for (int i = 0; error == null && i < answered.size(); i++) {
            if (!answered.get(i)[0].equals(offered.get(i)[0])) error = "m-section " + i + " is not " + offered.get(i)[0];
        }
        if (disposed) return;
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        for (int i = 0; i < answered.size(); i++) {
            // The answer sends (sendonly, sendrecv) where the offer receives (recvonly, sendrecv).
            if (answered.get(i)[1].startsWith("send") && offered.get(i)[1].contains("recv") && !disposed) {
                MediaStreamTrack track = "video".equals(answered.get(i)[0]) ? new VideoTrack() : new AudioTrack();
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
        }
        boolean candidate = sdp.description.contains("a=candidate:");
        if (!disposed) observer.onIceConnectionChange(candidate ? IceConnectionState.CHECKING : IceConnectionState.FAILED);
        if (!disposed) observer.onConnectionChange(candidate ? PeerConnectionState.CONNECTING : PeerConnectionState.FAILED);
        if (!candidate) return;
        if (!disposed) observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (!disposed) observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /**
     * In the library dispose frees the native connection; here it only sets a flag that stops
     * later callbacks.
     */
    public void dispose() {
        disposed = true;
    }

    /** The kind and direction of each m-section, in order. */
    private static List<String[]> sections(String sdp) {
        List<String[]> list = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                list.add(new String[] {line.substring(2).split(" ")[0], "sendrecv"});
            } else if (!list.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                list.get(list.size() - 1)[1] = line.substring(2);
            }
        }
        return list;
    }
}
