/*
 * Drives MainActivity under Robolectric from the web page's side. start configures NFC and
 * Build.MODEL before building the activity, call posts JSON through the androidBridge interface,
 * and scripts reads back every script the WebView evaluated, through WebViewStandIn. Plugin work
 * runs partly on the main looper and partly on other threads, so every wait goes through settle,
 * which alternates idling the looper with real sleeps. await and settle(quiet) poll scripts()
 * until a matching answer or a quiet spell appears, and answer feeds a value back to a script that
 * waits for one. Callback ids count up from 1 on each Page.
 */
package com.solrivo.velmeria.label;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.EzSignLabelStandIn;
import standin.WebViewStandIn;

/**
 * Plays the web page's side of Capacitor's bridge: launches MainActivity under Robolectric with
 * the device set up (NFC none/off/on, Build.MODEL), posts calls as the page's JavaScript does
 * (androidBridge.postMessage with a callback id) and reads back what the native side evaluates in
 * the page: Capacitor's fromNative messages (resolves, rejects, listener events) and the plugins'
 * own scripts, which it can answer as the page would.
 */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final NfcAdapter adapter;
    private final MessageHandler handler;
    /**
     * Last callback id handed out; ids run "1", "2" and so on, so each call on this Page gets a
     * distinct id for await to match.
     */
    private int callbackCount;

    private Page(ActivityController<MainActivity> controller, NfcAdapter adapter) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        // Capacitor's page-to-native entry point, found by the JavaScript interface name the page
        // posts to; calls reach the plugins only through it.
        this.handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        this.adapter = adapter;
    }

    /** Sets up the device (nfc: none, off or on; model: Build.MODEL or null) and launches MainActivity. */
    public static Page start(String nfc, String model) {
        // Cleared first so that nothing EzSignLabelStandIn holds from an earlier run carries into
        // this one.
        EzSignLabelStandIn.reset();
        if (model != null) ShadowBuild.setModel(model);
        // Only "none" removes the hardware; "off" and "on" both have it and differ in the enabled
        // flag set below, and any other string counts as hardware present but off.
        boolean hardware = !"none".equals(nfc);
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        // The system feature is set to match, so a check through the package manager and one
        // through the adapter agree.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, hardware);
        // Null when there is no NFC hardware, which the check below allows for; anything that uses
        // adapter needs "off" or "on".
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        if (adapter != null) shadowOf(adapter).setEnabled("on".equals(nfc));
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist by the time the constructor reads them.
        return new Page(Robolectric.buildActivity(MainActivity.class).setup(), adapter);
    }

    /** Posts a plugin call as the page does and returns its callback id. */
    public String call(String pluginId, String methodName, String options) throws JSONException {
        // options must be a JSON object string; anything else throws JSONException here, before
        // anything is posted.
        String callbackId = String.valueOf(++callbackCount);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options));
        // Hands the message to Capacitor as the page's postMessage would; answers come back later
        // as evaluated scripts, so callers wait with await or settle.
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Every script evaluated in the page so far, oldest first. */
    public List<WebViewStandIn.Script> scripts() {
        // The WebView's shadow keeps every evaluateJavascript call; this read is live, so repeated
        // calls see scripts added since.
        return ((WebViewStandIn) Shadow.extract(webView)).scripts();
    }

    /** The messages Capacitor sent to the page so far (window.Capacitor.fromNative), oldest first. */
    public List<JSONObject> messages() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (WebViewStandIn.Script script : scripts()) {
            JSONObject message = message(script.source);
            if (message != null) messages.add(message);
        }
        return messages;
    }

    /** The fromNative message in a script, or null for a plugin's own script. */
    public static JSONObject message(String script) throws JSONException {
        String prefix = "window.Capacitor.fromNative(";
        // Strips the prefix and the final closing parenthesis and parses the rest, e.g.
        // window.Capacitor.fromNative({"callbackId":"1"}) gives {"callbackId":"1"}.
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
    }

    /** Runs the app until the call's first message arrives (its resolve or reject) and returns it. */
    public JSONObject await(String callbackId) throws JSONException {
        // One-element array so the lambda can store what it finds; the first matching message
        // wins, so for a listener id the earliest event is returned.
        JSONObject[] found = new JSONObject[1];
        settle(() -> {
            try {
                // Rescans from the oldest message on every pass, so a message that arrived before
                // await was called is found too.
                for (JSONObject message : messages()) {
                    if (found[0] == null && callbackId.equals(message.optString("callbackId"))) {
                        found[0] = message;
                    }
                }
            } catch (JSONException error) {
                // Rethrown unchecked because BooleanSupplier can't throw JSONException.
                throw new IllegalStateException(error);
            }
            return found[0] != null;
        }, 20_000);
        if (found[0] == null) throw new AssertionError("No answer for call " + callbackId);
        return found[0];
    }

    /**
     * Runs the main looper (its clock too, so delayed work runs) while the plugins' threads work,
     * until done is true or the time is up.
     */
    public void settle(BooleanSupplier done, long millis) {
        // The deadline is wall-clock time, not the looper clock, because the plugins' worker
        // threads run in real time.
        long deadline = System.currentTimeMillis() + millis;
        // do-while makes at least one pass, so millis 0 still idles the looper once and checks
        // done.
        do {
            // Advances the paused main looper's clock by 50 ms and runs what becomes due,
            // including work posted from other threads and delayed runnables.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            try {
                // Gives worker threads real time to make progress before the next check.
                Thread.sleep(20);
            } catch (InterruptedException error) {
                // Restores the interrupt flag and stops waiting without checking done again.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < deadline);
    }

    /** Runs the app until nothing new reaches the page for quietMillis. */
    public void settle(long quietMillis) {
        // -1 can't equal a real size, so the first pass always records the current count and
        // starts the quiet timer.
        int[] count = {-1};
        long[] since = {System.currentTimeMillis()};
        settle(() -> {
            int now = scripts().size();
            if (now != count[0]) {
                count[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // Quiet is timed from the last change in count; e.g. with quietMillis 300, a script
            // arriving 250 ms into a quiet spell restarts the 300 ms wait, and the whole wait is
            // still capped at 20 s.
            return System.currentTimeMillis() - since[0] >= quietMillis;
        }, 20_000);
    }

    /** Answers the newest script still waiting for the page, as evaluateJavascript delivers a value. */
    public boolean answer(String value) {
        List<WebViewStandIn.Script> scripts = scripts();
        // Searches from the newest script backwards, so when two scripts wait the later one is
        // answered first.
        for (int index = scripts.size() - 1; index >= 0; index--) {
            WebViewStandIn.Script script = scripts.get(index);
            if (script.callback != null && !script.answered) {
                // Marked before the value is delivered, so the same script is never answered twice
                // and the next answer goes to an older waiting script.
                script.answered = true;
                script.callback.onReceiveValue(value);
                return true;
            }
        }
        // false when no script waits, e.g. when the plugin hasn't evaluated its script yet;
        // callers settle first for that reason.
        return false;
    }

    /** Holds the label (an ISO-DEP tag with this UID, hex) to the antenna. */
    public void hold(String uid) {
        // Two hex digits per byte, so "04A10BFF" gives the four bytes 04 A1 0B FF; an odd-length
        // string drops its last digit.
        byte[] id = new byte[uid.length() / 2];
        for (int index = 0; index < id.length; index++) {
            id[index] = (byte) Integer.parseInt(uid.substring(index * 2, index * 2 + 2), 16);
        }
        // A tag offering only ISO-DEP, with empty extras for that technology.
        Tag tag = Tag.createMockTag(id, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        // Delivered to the reader-mode callback the plugin registered, so a write should already
        // be waiting; callers settle after the call first.
        shadowOf(adapter).dispatchTagDiscovered(tag);
    }

    /**
     * Reads the soft keyboard's visibility from the input method manager's shadow, which the
     * plugins' showKeyboard and search paths change.
     */
    public boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }
}
