/*
 * Exposes three calls to the web layer through Capacitor: opening an allowed URL in an external
 * app, raising the soft keyboard for a web search field, and sending JSON POST requests.
 * openExternal and request both validate the URL before doing anything else. request then runs the
 * HTTP exchange on a single background thread, which handleOnDestroy shuts down. showKeyboard
 * either focuses the web element and asks the input method to show, or, on certain device models,
 * places a native EditText over the element. That overlay mirrors each edit back into the element
 * by script and is removed when a search is submitted or focus leaves.
 */
package com.solrivo.velmeria.label;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "VelmeriaLabelBridge")
public class VelmeriaLabelBridgePlugin extends Plugin {
    /**
     * Marks the overlay field so a later showKeyboard finds and reuses it instead of adding a
     * second one.
     */
    private static final String INLINE_SEARCH_TAG = "velmeria-inline-search";
    /**
     * A 1 MiB cap, checked against the request body length before sending and against the response
     * bytes in readLimited.
     */
    private static final int MAX_BODY_BYTES = 1_048_576;
    /**
     * Matched only by exact string equality in isAllowedExternalUrl, so a variant with different
     * case, parameters or encoding does not pass.
     */
    private static final String REGISTRATION_URL =
            "https://portal.example/web/login?redirect=%2Flabel-registration";
    /**
     * One worker thread, so request calls run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void openExternal(PluginCall call) {
        // A missing url becomes the empty string, which new URL rejects; the exception is caught
        // below as browser_failed.
        String value = call.getString("url", "");
        try {
            if (!isAllowedExternalUrl(new URL(value), value)) {
                call.reject(
                        "Only Velmeria Label and the Examplesoft registration portal may be opened.",
                        "invalid_settings"
                );
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            // Lets the view intent start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception exception) {
            // Also reached when no installed app can handle the URL.
            call.reject("Unable to open registration.", "browser_failed", exception);
        }
    }

    @PluginMethod
    public void showKeyboard(PluginCall call) {
        // All view and web view work happens on the UI thread; the call is resolved later from the
        // callbacks.
        getActivity().runOnUiThread(() -> {
            WebView webView = getBridge().getWebView();
            String field = call.getString("field", "search");
            // Any other requested id falls back to search, so the scripts below only ever target
            // these two element ids.
            if (!"search".equals(field) && !"landscape-search".equals(field)) {
                field = "search";
            }
            String targetField = field;
            if (isSmF971Model()) {
                showInlineSearch(call, webView, targetField);
                return;
            }
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.requestFocus(View.FOCUS_DOWN);
            // The script returns true only when the element exists and became
            // document.activeElement. evaluateJavascript passes that back as JSON text, so the
            // result below compares against the string true.
            webView.evaluateJavascript(
                    "(function(){var e=document.getElementById(" + JSONObject.quote(targetField) +
                            ");if(!e)return false;e.focus({preventScroll:true});return document.activeElement===e;})()",
                    focused -> webView.post(() -> {
                        InputMethodManager inputManager = (InputMethodManager)
                                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            // restartInput makes the input method reread the editor state for the
                            // newly focused element before the keyboard is requested.
                            inputManager.restartInput(webView);
                            webView.requestFocus();
                            inputManager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
                            // After 200 ms the element is focused again and the keyboard is
                            // requested once more; the result has already been resolved by then.
                            webView.postDelayed(() -> webView.evaluateJavascript(
                                    "(function(){var e=document.getElementById(" +
                                            JSONObject.quote(targetField) +
                                            ");if(e)e.focus({preventScroll:true});})()",
                                    ignored -> inputManager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
                            ), 200);
                        }
                        // Resolves even when no input method service exists. focused is false when
                        // the element was missing or did not take focus.
                        JSObject result = new JSObject();
                        result.put("focused", "true".equals(focused));
                        call.resolve(result);
                    })
            );
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Stops new request tasks from being accepted; a task already queued or running still
        // finishes.
        executor.shutdown();
    }

    // These models get a native overlay field instead of focusing the web view.
    private boolean isSmF971Model() {
        // A null model name becomes empty, and upper-casing lets both spellings match regardless
        // of case.
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
        return model.contains("SM-F971") || model.contains("SM_F971");
    }

    private void showInlineSearch(PluginCall call, WebView webView, String field) {
        ViewGroup content = getActivity().findViewById(android.R.id.content);
        if (content == null) {
            call.reject("The search field could not be opened.", "input_failed");
            return;
        }
        // An overlay already on screen is refocused and the keyboard shown again; its position and
        // text stay as they are.
        View existing = content.findViewWithTag(INLINE_SEARCH_TAG);
        if (existing instanceof EditText) {
            EditText input = (EditText) existing;
            input.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
            call.resolve();
            return;
        }

        // Returns left|top|width|height in CSS pixels plus the URI-encoded current value, or an
        // empty string if the element is missing. The encoding keeps a | or a quote in the text
        // from breaking the split.
        String script = "(function(){var e=document.getElementById("
                + JSONObject.quote(field)
                + ");if(!e)return '';var r=e.getBoundingClientRect();return [r.left,r.top,r.width,r.height,encodeURIComponent(e.value||'')].join('|');})()";
        webView.evaluateJavascript(script, rectJson -> getActivity().runOnUiThread(() -> {
            // The result arrives as a JSON string literal; stripping quotes is enough because the
            // encoded value contains none. The -1 limit keeps an empty trailing value, while a
            // missing element gives one part and is rejected.
            String raw = rectJson == null ? "" : rectJson.replace("\"", "").trim();
            String[] parts = raw.split("\\|", -1);
            if (parts.length < 4) {
                call.reject("The search field is not ready.", "input_failed");
                return;
            }
            try {
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                // Converts CSS pixels to view pixels. With widthPixels 1080, density 2.625 and a
                // 1080-pixel-wide web view, cssWidth is about 411.4 and scaleX is 2.625. scaleY
                // works out to the density unless the web view is shorter than one CSS pixel.
                float cssWidth = Math.max(1f, metrics.widthPixels / metrics.density);
                float cssHeight = Math.max(1f, webView.getHeight() / metrics.density);
                float scaleX = webView.getWidth() / cssWidth;
                float scaleY = webView.getHeight() / cssHeight;
                int left = Math.round(Float.parseFloat(parts[0]) * scaleX);
                int top = Math.round(Float.parseFloat(parts[1]) * scaleY);
                // Width is the element width less 62 CSS pixels, with a minimum of 80 pixels: a
                // 300-pixel element at scale 2.625 gives 787.5 - 162.75, rounded to 625. Height is
                // at least 44 pixels.
                int width = Math.max(80, Math.round(Float.parseFloat(parts[2]) * scaleX - 62 * scaleX));
                int height = Math.max(44, Math.round(Float.parseFloat(parts[3]) * scaleY));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.leftMargin = left;
                // Adds the web view's own top offset, since the rectangle is measured from the top
                // of the page viewport.
                params.topMargin = webView.getTop() + top;

                EditText input = new EditText(getActivity());
                input.setTag(INLINE_SEARCH_TAG);
                input.setSingleLine(true);
                input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setTextSize(16);
                input.setTextColor(0xffffffff);
                input.setHintTextColor(0xff9ba5af);
                input.setHint("Barcode, SKU, or item name");
                // Padding, corner radius and stroke scale with scaleX, so they track the page's
                // CSS sizes.
                int padding = Math.round(14 * scaleX);
                input.setPadding(padding, 0, padding, 0);
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xff080b0e);
                background.setCornerRadius(8 * scaleX);
                background.setStroke(Math.max(1, Math.round(1.2f * scaleX)), 0xff38434d);
                input.setBackground(background);
                // Prefills the current web value. encodeURIComponent writes a space as %20 and +
                // as %2B, so URLDecoder restores the text unchanged.
                if (parts.length > 4 && !parts[4].isEmpty()) {
                    input.setText(URLDecoder.decode(parts[4], StandardCharsets.UTF_8.name()));
                }
                input.setLayoutParams(params);

                // Each edit is written back into the web element at once, so the page sees every
                // keystroke.
                input.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override public void afterTextChanged(Editable editable) {
                        syncInlineSearch(webView, field, editable.toString());
                    }
                });
                // Search and Done do a final sync, call the page's global search function with the
                // text and remove the overlay; other actions return false and keep their default
                // handling.
                input.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) {
                        return false;
                    }
                    syncInlineSearch(webView, field, view.getText().toString());
                    webView.evaluateJavascript("search(" + JSONObject.quote(view.getText().toString()) + ")", null);
                    removeInlineSearch(content, input);
                    return true;
                });
                // Losing focus, for example by tapping elsewhere, removes the overlay. Removing it
                // also fires this listener, which removeInlineSearch tolerates.
                input.setOnFocusChangeListener((view, focused) -> {
                    if (!focused) {
                        removeInlineSearch(content, input);
                    }
                });
                content.addView(input);
                input.requestFocus();
                input.setSelection(input.getText().length());
                InputMethodManager inputManager = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
                // A non-numeric rectangle value or a decoding failure ends in the catch below.
                call.resolve();
            } catch (Exception exception) {
                call.reject("The search field could not be opened.", "input_failed", exception);
            }
        }));
    }

    /**
     * JSONObject.quote turns the text into a JavaScript string literal. The bubbling input event
     * lets the page's listeners react as if the user had typed into the field.
     */
    private void syncInlineSearch(WebView webView, String field, String value) {
        webView.evaluateJavascript(
                "(function(){var e=document.getElementById(" + JSONObject.quote(field) +
                        ");if(!e)return; e.value=" + JSONObject.quote(value) +
                        ";e.dispatchEvent(new Event('input',{bubbles:true}));})()",
                null
        );
    }

    private void removeInlineSearch(ViewGroup content, EditText input) {
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // Hides the keyboard before the field goes away.
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        // Removal is posted and checks the parent first, so a second call from the focus listener
        // after an editor action removes nothing.
        content.post(() -> {
            if (input.getParent() == content) {
                content.removeView(input);
            }
        });
    }

    @PluginMethod
    public void request(PluginCall call) {
        // A missing token or idempotency key leaves that header out; a missing body sends an empty
        // JSON object.
        String value = call.getString("url", "");
        String token = call.getString("token", "");
        String body = call.getString("body", "{}");
        String idempotencyKey = call.getString("idempotencyKey", "");
        final URL url;
        try {
            url = new URL(value);
            // Plain http is allowed only to a private or link-local IPv4 literal, and https only
            // to one host; any other scheme, host name or address fails.
            boolean privateHttp = "http".equalsIgnoreCase(url.getProtocol()) && isLocalIPv4(url.getHost());
            boolean approvedHttps = "https".equalsIgnoreCase(url.getProtocol()) && "label.example".equalsIgnoreCase(url.getHost());
            if (!privateHttp && !approvedHttps) {
                call.reject("A private bridge or https://label.example is required.", "invalid_settings");
                return;
            }
        } catch (Exception exception) {
            call.reject("A valid bridge URL is required.", "invalid_settings", exception);
            return;
        }
        // Checked on the caller's thread, so an oversized body is rejected before any connection
        // is opened.
        if (body.length() > MAX_BODY_BYTES) {
            call.reject("Bridge request is too large.", "invalid_settings");
            return;
        }
        // The exchange runs on the single worker, and the call is resolved or rejected from that
        // thread.
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(15_000);
                // Redirects are not followed, so a 3xx answer comes back as its status instead of
                // the request going to another location.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                if (!idempotencyKey.isEmpty()) connection.setRequestProperty("Idempotency-Key", idempotencyKey);
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends a Content-Length header and must be set before the
                // output stream is opened.
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                // Any HTTP status, including 4xx and 5xx, resolves with its status and body text.
                // Error responses read the error stream, which may be null and then yields an
                // empty body.
                int status = connection.getResponseCode();
                byte[] content = readLimited(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                JSObject result = new JSObject();
                result.put("status", status);
                result.put("body", new String(content, StandardCharsets.UTF_8));
                call.resolve(result);
            } catch (IOException exception) {
                // The port is shown only when the URL states one, since getPort returns -1
                // otherwise. An oversized response from readLimited also lands here.
                call.reject(
                        "Could not connect to the VELMERIA Label bridge at " + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + ".",
                        "connection_failed",
                        exception
                );
            } finally {
                // Releases the connection whether the exchange succeeded or failed.
                if (connection != null) connection.disconnect();
            }
        });
    }

    static boolean isLocalIPv4(String host) {
        String[] segments = host.split("\\.", -1);
        if (segments.length != 4) return false;
        int[] octets = new int[4];
        for (int index = 0; index < segments.length; index++) {
            // Up to three digits are allowed, so a value like 999 parses and then fails the 255
            // check.
            if (!segments[index].matches("0|[1-9][0-9]{0,2}")) return false;
            octets[index] = Integer.parseInt(segments[index]);
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 169 && octets[1] == 254);
    }

    /**
     * Requires https plus either the approved host or the exact registration URL string; the
     * registration page passes by the string check, not by its host.
     */
    static boolean isAllowedExternalUrl(URL url, String value) {
        return "https".equalsIgnoreCase(url.getProtocol()) && (
                "label.example".equalsIgnoreCase(url.getHost())
                        || REGISTRATION_URL.equals(value)
        );
    }

    /**
     * Reads 4096-byte chunks and throws as soon as the total would pass MAX_BODY_BYTES, so no more
     * than that is kept. A null stream yields an empty array, and a non-null stream is closed
     * either way.
     */
    private static byte[] readLimited(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = source.read(chunk)) != -1) {
                if (buffer.size() + read > MAX_BODY_BYTES) {
                    throw new IOException("Bridge response exceeds the device limit.");
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }
}
