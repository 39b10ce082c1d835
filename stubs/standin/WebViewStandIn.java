package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the WebView provider (a renderer these machines lack). Robolectric has no installed
 * WebView package and no service worker controller, so Capacitor's bridge could not start; this
 * shadow reports a WebView package, gives a controller that keeps its client and lays the view
 * out at the size its parent gives. No script runs:
 * every script the native side evaluates is recorded in order with its callback, so the page's
 * player (the start, the tests) can read it and answer it.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    /** One evaluated script and the callback that waits for the page's answer (may be null). */
    public static final class Script {
        public final String source;
        public final ValueCallback<String> callback;
        public boolean answered;

        Script(String source, ValueCallback<String> callback) {
            this.source = source;
            this.callback = callback;
        }
    }

    private final List<Script> scripts = new ArrayList<>();
    @RealObject private WebView webView;

    /** A renderer fills the size its parent gives it; Robolectric's provider measures nothing. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, MeasureSpec.getSize(widthSpec)),
                ClassParameter.from(int.class, MeasureSpec.getSize(heightSpec)));
    }

    /** The provider takes the frame that layout gives, as View does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(new Script(script, callback));
        }
    }

    /** A copy of every script evaluated so far, oldest first. */
    public List<Script> scripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Unlike WebView, which reports the provider package actually loaded or null when there is
        // none, this always builds a fixed PackageInfo with only a package name and version name
        // set.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "130.0.0.0";
        return info;
    }

    /** Stand-in for the provider's service worker controller: it keeps the client it is given. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller, unlike ServiceWorkerController.getInstance,
            // which always hands back the same instance, so a client set on one controller is not
            // seen through another, and the client kept here is never asked to intercept any
            // request.
            return new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // A real controller always returns its settings object; this one returns null.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    this.client = client;
                }
            };
        }
    }
}
