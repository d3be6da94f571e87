/*
 * Checks that postOffer reports each kind of failure with ioError set, keeping the HTTP status
 * when a reply came back and -1 otherwise.
 */
package com.welsato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.junit.Test;

public class SdpHttpClientTest {

    @Test
    public void failuresComeBackAsIoErrors() throws Exception {
        HttpServer media = MediaServer.start(0);
        SdpHttpClient.Result notFound = SdpHttpClient.postOffer(TestHost.url(media, "/nowhere"), "v=0");
        media.stop(0);
        assertEquals(404, notFound.code);
        assertTrue(notFound.ioError);

        HttpServer text = TestHost.serve(body -> "not json");
        SdpHttpClient.Result notJson = SdpHttpClient.postOffer(TestHost.url(text, "/"), "v=0");
        text.stop(0);
        // An HTTP 200 reply whose body is not JSON still gives -1, so code is not simply the HTTP
        // status.
        assertEquals(-1, notJson.code);
        assertTrue(notJson.ioError);

        // media was stopped above, so its old port refuses the connection.
        SdpHttpClient.Result refused = SdpHttpClient.postOffer(TestHost.url(media, "/"), "v=0");
        assertEquals(-1, refused.code);
        assertTrue(refused.ioError);
    }
}
