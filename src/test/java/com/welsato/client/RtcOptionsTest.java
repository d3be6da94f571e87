/*
 * Checks how RtcOptions.from reads a page's option object: the "url" alias, the defaults for null
 * input, and the filtering of ICE server entries.
 */
package com.welsato.client;

import static com.welsato.client.TestHost.opts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

public class RtcOptionsTest {

    @Test
    public void zlmsdpUrlWinsOverUrlWhichIsReadWhenItIsAbsent() {
        assertEquals("a", RtcOptions.from(opts("url", "b", "zlmsdpUrl", "a")).zlmsdpUrl);
        assertEquals("b", RtcOptions.from(opts("url", "b")).zlmsdpUrl);
    }

    @Test
    public void nullGivesTheDefaults() {
        RtcOptions o = RtcOptions.from(null);
        assertEquals("", o.zlmsdpUrl);
        assertTrue(o.audioEnable && o.videoEnable && o.useCamera && !o.recvOnly && !o.debug && o.iceServers.isEmpty());
    }

    @Test
    public void iceServersWithoutUrlsAreSkipped() {
        JSONArray servers = new JSONArray();
        servers.add(opts("username", "u"));
        // An empty urls string counts as absent, like the missing urls in the entry before, so
        // only the third entry is kept.
        servers.add(opts("urls", ""));
        servers.add(opts("urls", "stun:127.0.0.1:3478", "username", "u", "credential", "p"));
        assertEquals(1, RtcOptions.from(opts("iceServers", servers)).iceServers.size());
    }
}
