/*
 * Tests VelmeriaLabelBridgePlugin through Page: openExternal's URL approval and browser intent,
 * showKeyboard's focusing of a page field and its native search field, request's forwarding to a
 * private-network label bridge through LabelBridgeStandIn, and the private-address check. Most
 * tests use call, which posts and awaits the first answer. The showKeyboard tests instead post,
 * settle so the plugin's script is evaluated, answer that script as the page would, and then
 * await.
 */
package com.solrivo.velmeria.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LabelBridgeStandIn;
import standin.WebViewStandIn;

@RunWith(RobolectricTestRunner.class)
public class VelmeriaLabelBridgePluginTest {
    /**
     * A registration address that openExternal accepts as written and refuses once a query
     * parameter is added.
     */
    private static final String REGISTRATION = "https://portal.example/web/login?redirect=%2Flabel-registration";

    private static JSONObject call(Page page, String method, Object... options) throws Exception {
        JSONObject json = new JSONObject();
        // Options come as alternating name and value pairs, e.g. ("url", u) becomes {"url":u}.
        for (int index = 0; index < options.length; index += 2) json.put((String) options[index], options[index + 1]);
        return page.await(page.call("VelmeriaLabelBridge", method, json.toString()));
    }

    private static String code(JSONObject answer) throws Exception {
        // Reduces an answer to "resolved" or the reject's error code, so each assertion compares
        // one string.
        return answer.getBoolean("success") ? "resolved" : answer.getJSONObject("error").getString("code");
    }

    private static String lastScript(Page page) {
        List<WebViewStandIn.Script> scripts = page.scripts();
        // Newest script evaluated in the page; throws if there is none.
        return scripts.get(scripts.size() - 1).source;
    }

    @Test
    public void openExternalStartsTheBrowserForApprovedUrlsOnly() throws Exception {
        Page page = Page.start("on", null);
        assertEquals("resolved", code(call(page, "openExternal", "url", "https://label.example/labels/7")));
        // An approved URL starts a VIEW intent for that exact URL with NEW_TASK.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://label.example/labels/7", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Other hosts, plain http and the registration address with an extra parameter all fail
        // settings validation.
        for (String url : new String[] {"https://other.example/", "http://label.example/", REGISTRATION + "&x=1"}) {
            assertEquals(url, "invalid_settings", code(call(page, "openExternal", "url", url)));
        }
        // A string that isn't a URL gets browser_failed rather than invalid_settings.
        assertEquals("browser_failed", code(call(page, "openExternal", "url", "not a url")));
        // None of the refused URLs started an activity.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertEquals("resolved", code(call(page, "openExternal", "url", REGISTRATION)));
        assertEquals(REGISTRATION, shadowOf(page.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showKeyboardFocusesThePageField() throws Exception {
        Page page = Page.start("on", null);
        // Pairs of the requested field and the element id expected in the script; a value that
        // isn't a known id, here one containing quotes and parentheses, falls back to the search
        // id and never appears in the script.
        for (String[] field : new String[][] {{"landscape-search", "landscape-search"}, {"x\");alert(1);(\"", "search"}}) {
            String callbackId = page.call("VelmeriaLabelBridge", "showKeyboard", new JSONObject().put("field", field[0]).toString());
            // Lets the plugin evaluate its lookup script, so answer below has a script to answer.
            page.settle(100);
            assertTrue(lastScript(page).startsWith("(function(){var e=document.getElementById(\"" + field[1] + "\");if(!e)return false;"));
            // Answering true tells the plugin the element exists; it then resolves with focused
            // true and shows the keyboard.
            assertTrue(page.answer("true"));
            assertTrue(page.await(callbackId).getJSONObject("data").getBoolean("focused"));
            assertTrue(page.keyboardShown());
            // A second script that focuses the same element without scrolling arrives later, so
            // the test waits for a quiet 300 ms before checking it.
            page.settle(300);
            assertEquals("(function(){var e=document.getElementById(\"" + field[1] + "\");if(e)e.focus({preventScroll:true});})()",
                    lastScript(page));
        }
    }

    @Test
    public void showKeyboardLaysASearchFieldOverThePageOnSmF971() throws Exception {
        // With this Build.MODEL, showKeyboard lays a native EditText over the page instead of only
        // focusing the page field.
        Page page = Page.start("on", "SM-F971N");
        String first = page.call("VelmeriaLabelBridge", "showKeyboard", "{}");
        page.settle(100);
        // The page answers with left, top, width, height and a URL-encoded value separated by |;
        // the value decodes to red label+.
        page.answer("\"24|80|360|44|red%20label%2B\"");
        assertEquals("resolved", code(page.await(first)));
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        EditText field = content.findViewWithTag("velmeria-inline-search");
        assertEquals("red label+", field.getText().toString());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) field.getLayoutParams();
        // Left, top and height are kept as given, while the reported width of 360 comes out as
        // 298.
        assertEquals(List.of(24, 80, 298, 44), List.of(params.leftMargin, params.topMargin, params.width, params.height));
        assertTrue(page.keyboardShown());

        int scripts = page.scripts().size();
        assertEquals("resolved", code(call(page, "showKeyboard")));
        // While the field is shown, a further showKeyboard only resolves and evaluates nothing in
        // the page.
        assertEquals(scripts + 1, page.scripts().size()); // its resolve, no new page script
        field.setText("A-100");
        // Text typed into the native field is copied into the page field, and an input event is
        // dispatched so the page reacts as it does to typing.
        assertTrue(lastScript(page).contains("e.value=\"A-100\";e.dispatchEvent(new Event('input',{bubbles:true}));"));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action calls the page's search function with the text; the field
        // is then removed and the keyboard hidden.
        assertEquals("search(\"A-100\")", lastScript(page));
        page.settle(100);
        assertNull(content.findViewWithTag("velmeria-inline-search"));
        assertFalse(page.keyboardShown());

        String notReady = page.call("VelmeriaLabelBridge", "showKeyboard", "{}");
        page.settle(100);
        // An empty answer gives the plugin no position, so the call rejects with input_failed.
        page.answer("\"\"");
        assertEquals("input_failed", code(page.await(notReady)));
    }

    @Test
    public void requestPostsToTheBridge() throws Exception {
        Page page = Page.start("on", null);
        // While LabelBridgeStandIn runs, requests to private addresses reach it, and it echoes
        // what it received in the response body.
        try (LabelBridgeStandIn bridge = LabelBridgeStandIn.start()) {
            JSONObject data = call(page, "request", "url", "http://10.1.2.3:8080/labels", "token", "t0k",
                    "body", "{\"sku\":\"A\"}", "idempotencyKey", "k-1").getJSONObject("data");
            assertEquals(200, data.getInt("status"));
            JSONObject received = new JSONObject(data.getString("body"));
            assertEquals("http://10.1.2.3:8080/labels", received.getString("target"));
            assertEquals("{\"sku\":\"A\"}", received.getString("body"));
            assertEquals("Bearer t0k", received.getString("authorization"));
            assertEquals("k-1", received.getString("idempotencyKey"));

            // Without a token the bridge answers 401, and the call still resolves: the status is
            // data, not a reject.
            assertEquals(401, call(page, "request", "url", "http://192.168.0.9/").getJSONObject("data").getInt("status"));
            // A body that is a JSON array gets a 400 from the bridge with an error message.
            JSONObject refused = call(page, "request", "url", "http://172.16.0.9/", "token", "t", "body", "[]").getJSONObject("data");
            assertEquals(400, refused.getInt("status"));
            assertEquals("body is not a JSON object", new JSONObject(refused.getString("body")).getString("error"));
            // 6 + (1,048,576 - 8) + 2 = 1,048,576 characters, exactly 1 MiB, so this body is still
            // sent.
            String large = "{\"x\":\"" + "x".repeat(1_048_576 - 8) + "\"}"; // its echo is over 1 MiB
            assertEquals("connection_failed", code(call(page, "request", "url", "http://10.0.0.1/", "token", "t", "body", large)));
            // One character more is refused before sending; the missing token is not the reason,
            // since a request with no token reached the bridge above.
            assertEquals("invalid_settings", code(call(page, "request", "url", "http://10.0.0.1/", "body", large + "x")));
            // A public host and a non-URL are refused before any connection is made.
            assertEquals("invalid_settings", code(call(page, "request", "url", "http://label.example/")));
            assertEquals("invalid_settings", code(call(page, "request", "url", "nonsense")));
        }
        // Once the bridge is closed, the same kind of request fails to connect.
        assertEquals("connection_failed", code(call(page, "request", "url", "http://10.0.0.1/", "token", "t")));
    }

    @Test
    public void onlyPrivateIPv4AddressesAreBridges() {
        // Accepted: 10/8, both ends of 172.16/12, 192.168/16 and 169.254/16.
        for (String host : new String[] {"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.1.20", "169.254.3.4"}) {
            assertTrue(host, VelmeriaLabelBridgePlugin.isLocalIPv4(host));
        }
        // Refused: loopback, a public address, a leading zero, 172 just outside 16 to 31, 192.169,
        // three parts, an octet over 255 and a host name.
        for (String host : new String[] {"127.0.0.1", "8.8.8.8", "010.0.0.1", "172.15.0.1", "172.32.0.1",
                "192.169.0.1", "10.0.0", "10.0.0.256", "label.example"}) {
            assertFalse(host, VelmeriaLabelBridgePlugin.isLocalIPv4(host));
        }
    }
}
