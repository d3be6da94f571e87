/*
 * Event names passed as the first argument of RtcListener.onEvent; each value equals its
 * constant's name, so a listener can match on the string alone.
 */
package com.welsato.client;

/**
 * 通过 {@link RtcListener} 分发的事件名常量。
 */
public final class RtcEvents {

    private RtcEvents() {}

    /**
     * RtcEndpoint sends this with a msg payload when the engine has no factory or creating the
     * peer connection throws.
     */
    public static final String WEBRTC_NOT_SUPPORT = "WEBRTC_NOT_SUPPORT";
    public static final String CAPTURE_STREAM_FAILED = "CAPTURE_STREAM_FAILED";
    /**
     * Payload carries code and msg; code is -1 for local SDP failures, or the HTTP status or
     * server code.
     */
    public static final String WEBRTC_OFFER_ANWSER_EXCHANGE_FAILED = "WEBRTC_OFFER_ANWSER_EXCHANGE_FAILED";
    public static final String WEBRTC_ON_LOCAL_STREAM = "WEBRTC_ON_LOCAL_STREAM";
    public static final String WEBRTC_ON_REMOTE_STREAMS = "WEBRTC_ON_REMOTE_STREAMS";
    public static final String WEBRTC_ICE_CANDIDATE_ERROR = "WEBRTC_ICE_CANDIDATE_ERROR";
    public static final String WEBRTC_ON_CONNECTION_STATE_CHANGE = "WEBRTC_ON_CONNECTION_STATE_CHANGE";
    public static final String WEBRTC_ON_DATA_CHANNEL_OPEN = "WEBRTC_ON_DATA_CHANNEL_OPEN";
    public static final String WEBRTC_ON_DATA_CHANNEL_CLOSE = "WEBRTC_ON_DATA_CHANNEL_CLOSE";
    public static final String WEBRTC_ON_DATA_CHANNEL_MSG = "WEBRTC_ON_DATA_CHANNEL_MSG";
    public static final String WEBRTC_ON_DATA_CHANNEL_ERR = "WEBRTC_ON_DATA_CHANNEL_ERR";
}
