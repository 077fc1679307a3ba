/*
 * Base class for the app's Robolectric tests. Before each test it resets the fake origins and
 * records the threads already alive. launch() builds MainActivity from the launcher intent, finds
 * its WebView and settles, and settle() then drains the main looper and joins any worker threads
 * started since. bridge() calls page-facing methods from a thread of their own, and fail() replays
 * the WebView's failure callbacks. The OneThreadWebView shadow makes WebView reads off the main
 * looper throw, so a test fails if app code touches the WebView from a worker.
 */
package je.nya.niwo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity from the manifest's launcher intent and plays the WebView's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.OneThreadWebView.class)
public abstract class AppTest {
    /**
     * The hosts that Origins answers for; the failover tests expect the app to try them in this
     * order.
     */
    static final String ONE = "https://origin-one.example/", TWO = "https://origin-two.example/", THREE = "https://origin-three.example/";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    ShadowWebView shadowWeb;
    /**
     * Holds the threads alive when the test began plus every thread settle() has already joined,
     * so each worker is waited for only once.
     */
    private final Set<Thread> before = new HashSet<>();

    /**
     * Origins keeps its answers, hit counts and seen headers in statics, so clearing them here
     * stops counts from leaking from one test into the next.
     */
    @Before public void origins() { Origins.reset(); before.addAll(Thread.getAllStackTraces().keySet()); }

    void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("je.nya.niwo");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is expected as the first child of the first child of the content view, so a
        // layout change that moves it breaks every test.
        web = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        shadowWeb = shadowOf(web);
        settle();
    }

    /**
     * Runs the main looper and joins the app's worker threads until neither has work left.
     */
    void settle() {
        // Loops until one pass joins no new thread and the looper is idle. For example, a worker
        // that fetches and then posts a UI update: the first pass joins the worker and marks busy,
        // the second runs the post, and the third finds nothing and stops.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // "Thread-" is the default name of an unnamed Thread, so this skips the
                // "JavaBridge" thread started by bridge() and any system thread.
                if (before.contains(t) || !t.getName().startsWith("Thread-")) continue;
                try { t.join(30000); } catch (InterruptedException e) { throw new AssertionError(e); }
                // A joined thread may have posted to the main looper, so the pass counts as busy
                // and the loop runs again.
                before.add(t); busy = true;
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Calls a method of the object registered as NmiApp, as a page's script would: on the
     * WebView's bridge thread, while the main looper runs.
     */
    Object bridge(String name, Object... args) {
        Object bridge = shadowWeb.getJavascriptInterface("NmiApp");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            FutureTask<Object> call = new FutureTask<>(() -> { m.setAccessible(true); return m.invoke(bridge, args); });
            new Thread(call, "JavaBridge").start();
            while (!call.isDone()) shadowOf(Looper.getMainLooper()).idle();
            // Settling after the call lets any work the method started finish before the test
            // asserts.
            try { Object result = call.get(); settle(); return result; }
            catch (Exception e) { throw new AssertionError(e); }
        }
        // Methods are matched by name and argument count only, so this is reached when no declared
        // method has both.
        throw new AssertionError("no bridge method " + name);
    }

    /**
     * A failed main-frame load on each origin given, as the WebView reports it: an error, then the
     * page finished.
     */
    void fail(String... origins) {
        // Each origin's failure is settled before the next one is reported, so the app's reaction
        // to one failure runs before it sees the next.
        for (String origin : origins) { shadowWeb.getWebViewClient().onReceivedError(web, request(origin, true, "GET"), null); shadowWeb.getWebViewClient().onPageFinished(web, origin); settle(); }
    }

    WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            // The headers carry the WebView's current user agent, as a real request would;
            // LocalStoreTest checks that the server receives it.
            public Map<String, String> getRequestHeaders() { return Map.of("User-Agent", web.getSettings().getUserAgentString()); }
        };
    }

    /**
     * The WebView as a device has it: read from any thread but the main one, it throws.
     */
    @Implements(WebView.class)
    public static class OneThreadWebView extends ShadowWebView {
        /**
         * The bridge's thread has no looper, so myLooper() returns null there and any of these
         * reads throws.
         */
        static void check() { if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'"); }
        @Implementation protected String getUrl() { check(); return super.getUrl(); }
        @Implementation protected boolean canGoBack() { check(); return super.canGoBack(); }
    }
}
