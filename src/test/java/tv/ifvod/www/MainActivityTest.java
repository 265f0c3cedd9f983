/*
 * Checks the start-up wiring: the VideoFullScreen plugin is a VideoFullScreenPlugin, the web view
 * sits two levels under the swipe-back layer, the launch page is index.html, and even an unknown
 * action answers 1.
 */
package tv.ifvod.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cordova.plugins.videofullscreen.VideoFullScreenPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheWebViewInItsLayerAndThePluginReachable() throws Exception {
        Bridge bridge = new Bridge();
        assertTrue(bridge.plugin instanceof VideoFullScreenPlugin);
        assertEquals(bridge.layer, bridge.web.getParent().getParent());
        assertTrue(bridge.webView.getUrl().endsWith("index.html"));
        assertEquals("1", bridge.call("None", "[]").get(0).getMessage());
    }
}
