/*
 * Launches MainActivity with NFC on and checks that both local plugins are registered under their
 * ids. It also checks a full round trip: an availability call posted from the page comes back as a
 * successful fromNative message with enabled true.
 */
package com.solrivo.velmeria.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPluginsAndAnswersThePage() throws Exception {
        Page page = Page.start("on", null);
        Bridge bridge = page.activity.getBridge();
        assertTrue(bridge.getPlugin("VelmeriaNfc").getInstance() instanceof VelmeriaNfcPlugin);
        assertTrue(bridge.getPlugin("VelmeriaLabelBridge").getInstance() instanceof VelmeriaLabelBridgePlugin);

        JSONObject answer = page.await(page.call("VelmeriaNfc", "availability", "{}"));
        assertEquals("VelmeriaNfc", answer.getString("pluginId"));
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("enabled"));
        assertNotNull(bridge.getWebView());
    }
}
