package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host SDK's callback into the page's JavaScript.
 */
public interface UniJSCallback {

    /** Replies once; the host then forgets the callback. */
    void invoke(Object data);

    /** Replies and keeps the callback for further calls. */
    void invokeAndKeepAlive(Object data);
}
