/*
 * Tests LocalStore through the activity's WebViewClient. A main page and its static file saved
 * while online are served after every origin fails, and the offline view shows when no page was
 * saved. Static files are fetched again once per open and dropped by clearCache. Non-GET,
 * other-host, non-200, redirected and non-static requests return null and leave the saved page as
 * it was.
 */
package je.nya.niwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import org.junit.Test;

public class LocalStoreTest extends AppTest {
    /**
     * The page refers to app.js relatively, so the script's request is a static .js file under the
     * same origin.
     */
    private static final String PAGE = "<html><script src=app.js></script></html>";

    /**
     * Goes through the activity's WebViewClient rather than LocalStore directly, so these tests
     * also cover how the client hands requests to the store.
     */
    private WebResourceResponse get(String url, boolean mainFrame) { return shadowWeb.getWebViewClient().shouldInterceptRequest(web, request(url, mainFrame, "GET")); }

    private String read(WebResourceResponse response) throws Exception { return new String(response.getData().readAllBytes()); }

    @Test public void allOriginsFailingShowsTheCachedPageWithItsFiles() throws Exception {
        Origins.serve("origin-one.example/", 200, "text/html; charset=utf-8", PAGE.getBytes(), "Set-Cookie", "sid=7");
        Origins.serve("origin-one.example/app.js", "application/javascript", "ok()");
        CookieManager.getInstance().setCookie(ONE, "seen=1");
        launch();
        assertEquals(PAGE, read(get(ONE, true)));
        // The forwarded request keeps the WebView's user agent, which is expected to end with "
        // NmiApp/9", and the cookie set before launch.
        assertTrue(Origins.seen.get("origin-one.example/").getFirst("User-Agent").endsWith(" NmiApp/9"));
        assertTrue(Origins.seen.get("origin-one.example/").getFirst("Cookie").contains("seen=1"));
        // The response's Set-Cookie is expected to be handed back to the WebView's CookieManager.
        assertTrue(CookieManager.getInstance().getCookie(ONE).contains("sid=7"));
        assertEquals("ok()", read(get(ONE + "app.js", false)));
        // After the reset every request gets a 404, so the second launch runs fully offline.
        Origins.reset();
        launch();
        fail(ONE, TWO, THREE);
        assertEquals(THREE, shadowWeb.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(PAGE, shadowWeb.getLastLoadDataWithBaseURL().data);
        // The file was saved from ONE but is asked for from THREE; it is still found because the
        // key is the path and query alone.
        WebResourceResponse file = get(THREE + "app.js", false);
        assertEquals("application/javascript", file.getMimeType());
        assertEquals("ok()", read(file));
        // One hit shows a fresh fetch was tried this open; it returned 404, which saves nothing,
        // so the kept copy is served.
        assertEquals(1, Origins.hits("origin-three.example/app.js"));
    }

    @Test public void noCachedPageShowsTheOfflineViewAndRetryStartsOver() {
        launch();
        fail(ONE, TWO, THREE);
        // The offline view is expected as the second child of the WebView's parent, with its retry
        // control as its own second child.
        ViewGroup offline = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        offline.getChildAt(1).performClick();
        assertEquals(ONE, shadowWeb.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        // After the retry, failing ONE moves on to TWO, so the retry also cleared the set of tried
        // origins.
        fail(ONE);
        assertEquals(TWO, shadowWeb.getLastLoadedUrl());
    }

    @Test public void staticFilesAreFetchedOncePerOpenAndClearCacheDropsThem() throws Exception {
        Origins.serve("origin-two.example/logo.png", "image/png", "png");
        launch();
        get(TWO + "logo.png", false); get(TWO + "logo.png", false);
        // The second request in the same open is served from the kept copy, so the server sees
        // only one.
        assertEquals(1, Origins.hits("origin-two.example/logo.png"));
        controller.pause().stop();
        // The app stays in the background for 1.6 s before coming back; the second hit shows this
        // return counted as a new open.
        Thread.sleep(1600);
        controller.start().resume();
        get(TWO + "logo.png", false);
        assertEquals(2, Origins.hits("origin-two.example/logo.png"));
        // Coming back from the file picker is not a new open.
        shadowWeb.getWebChromeClient().onShowFileChooser(web, v -> {}, null);
        controller.pause().stop();
        Thread.sleep(1600);
        controller.start().resume();
        get(TWO + "logo.png", false);
        assertEquals(2, Origins.hits("origin-two.example/logo.png"));
        Origins.reset();
        bridge("clearCache");
        // clearCache deleted the kept file, and the fresh fetch now gets a 404, so there is
        // nothing to serve and the request falls through.
        assertNull(get(TWO + "logo.png", false));
    }

    @Test public void otherRequestsAreNotKeptAndLeaveTheCachedPage() {
        Origins.serve("origin-one.example/", "text/html", PAGE);
        Origins.serve("origin-one.example/gone", 500, "text/html", "down".getBytes());
        Origins.serve("origin-one.example/moved", 302, "text/html", new byte[0], "Location", TWO);
        Origins.serve("origin-one.example/api/app-release", "application/json", "{}");
        launch();
        assertNotNull(get(ONE, true));
        assertNull(shadowWeb.getWebViewClient().shouldInterceptRequest(web, request(ONE, true, "POST")));
        assertNull(get("https://other.example/", true));
        assertNull(get(ONE + "gone", true));
        // The redirect is returned to the WebView unfollowed, so TWO is never requested, as the
        // zero count below checks.
        assertNull(get(ONE + "moved", true));
        // A .json path matches no static type, so it is neither kept nor served.
        assertNull(get(ONE + "api/app-release", false));
        assertEquals(0, Origins.hits("origin-two.example/"));
        // Only the first 200 text/html main page was saved; the 500 and 302 answers didn't replace
        // it.
        assertEquals(PAGE, new LocalStore(activity).cachedPage());
    }
}
