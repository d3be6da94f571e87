/*
 * Checks the registry that maps view ids to video sinks: lookup by id, a fallback to the most
 * recently registered sink when the id is unknown or null, and removal on unregister.
 */
package com.welsato.client;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.webrtc.VideoSink;

public class ComponentRegistryTest {

    @Test
    public void findFallsBackToTheLastSinkAndUnregisterRemovesTheId() {
        // The registry is reached through static calls, so this expects no earlier test to have
        // left "a" registered.
        assertNull(ComponentRegistry.find("a"));
        VideoSink a = frame -> { };
        VideoSink b = frame -> { };
        ComponentRegistry.register("a", a);
        ComponentRegistry.register("b", b);
        assertSame(a, ComponentRegistry.find("a"));
        assertSame(b, ComponentRegistry.find("unknown"));
        assertSame(b, ComponentRegistry.find(null));
        ComponentRegistry.unregister("b", b);
        // Once b is gone, "b" is unknown and the fallback is a, the only sink left.
        assertSame(a, ComponentRegistry.find("b"));
        ComponentRegistry.unregister("a", a);
        assertNull(ComponentRegistry.find("a"));
    }
}
