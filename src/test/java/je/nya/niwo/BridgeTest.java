/*
 * Tests the methods the page reaches through the NmiApp bridge, each called through AppTest.bridge
 * off the main thread. They cover app info and the capabilities list, history and reload control,
 * restarting origin selection from a data page, device calls with their limits, and page
 * preferences kept under a key prefix.
 */
package je.nya.niwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTest {
    @Test public void appInfoNamesEveryMethodAndReportsVersionOriginsAndNetwork() throws Exception {
        launch();
        Set<String> exposed = new HashSet<>(), named = new HashSet<>();
        // Collects every method carrying @JavascriptInterface, so adding a bridge method without
        // listing it in capabilities, or listing one that doesn't exist, fails the equality below.
        for (Method m : shadowWeb.getJavascriptInterface("NmiApp").getClass().getDeclaredMethods()) if (m.isAnnotationPresent(JavascriptInterface.class)) exposed.add(m.getName());
        JSONArray list = new JSONArray((String) bridge("capabilities"));
        for (int i = 0; i < list.length(); i++) named.add(list.getString(i));
        assertEquals(exposed, named);
        assertEquals(9, bridge("versionCode"));
        assertEquals("1.0.8", bridge("versionName"));
        assertEquals(2, bridge("bridgeVersion"));
        JSONObject info = new JSONObject((String) bridge("info"));
        assertEquals(9, info.getInt("versionCode"));
        assertEquals("1.0.8", info.getString("versionName"));
        // The origins array holds the three hosts in order, so index 2 is THREE; url is ONE
        // because no origin has failed yet.
        assertEquals(THREE, info.getJSONArray("origins").getString(2));
        assertEquals(ONE, info.getString("url"));
        // With the default network inactive, isOnline is expected to report false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertEquals(false, bridge("isOnline"));
    }

    @Test public void pageControlGoesBackReloadsAndCloses() {
        launch();
        shadowWeb.setCanGoBack(true);
        assertEquals(true, bridge("canGoBack"));
        bridge("goBack");
        assertEquals(1, shadowWeb.getGoBackInvocations());
        // The page reports it finished on TWO and the history gains that entry, so a hard reload
        // is expected to clear the cache and load that URL.
        shadowWeb.getWebViewClient().onPageFinished(web, TWO + "page");
        shadowWeb.pushEntryToHistory(TWO + "page");
        bridge("reload", true);
        assertTrue(shadowWeb.wasClearCacheCalled());
        assertEquals(TWO + "page", shadowWeb.getLastLoadedUrl());
        // A soft reload is expected to call the WebView's reload once and not clear the cache.
        bridge("reload", false);
        assertEquals(1, shadowWeb.getReloadInvocations());
        bridge("closeApp");
        assertTrue(activity.isFinishing());
    }

    @Test public void hardReloadOfADataPageRestartsOriginSelection() {
        launch();
        // ONE and TWO fail first, then a data page is shown with THREE as its base URL.
        fail(ONE, TWO);
        web.loadDataWithBaseURL(THREE, "", "text/html", "utf-8", "data:text/html,");
        bridge("softUpdate");
        assertEquals(THREE, shadowWeb.getLastLoadedUrl());
        // When the reload of THREE also fails, selection is expected to start over at ONE.
        fail(THREE);
        assertEquals(ONE, shadowWeb.getLastLoadedUrl());
    }

    @Test public void deviceCallsActAndKeepTheirLimits() throws Exception {
        launch();
        // The text is 2 spaces, 250 characters and 1 space; it is trimmed to 250 characters and
        // cut to 200.
        bridge("toast", "  " + "x".repeat(250) + " ");
        assertEquals("x".repeat(200), ShadowToast.getTextOfLatestToast());
        // Blank text shows no toast, so the count stays at the one toast from above.
        bridge("toast", "   ");
        assertEquals(1, ShadowToast.shownToastCount());
        // The clipboard text is expected to come back trimmed.
        bridge("setClipboard", " copied ");
        assertEquals("copied", bridge("getClipboard"));
        bridge("shareText", "hello");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // A relative path is expected to resolve against ONE.
        bridge("openExternal", "/help");
        assertEquals(ONE + "help", shadowOf(activity).getNextStartedActivity().getDataString());
        // A javascript: URL is expected to start no activity and to show the failure toast
        // instead.
        bridge("openExternal", "javascript:alert(1)");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        // Durations are clamped to 1–2000 ms: 5000 becomes 2000 and 0 becomes 1.
        bridge("vibrate", 5000);
        assertEquals(2000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        bridge("vibrate", 0);
        assertEquals(1, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        bridge("keepScreenOn", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge("keepScreenOn", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bridge("openAppSettings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:je.nya.niwo", settings.getDataString());
    }

    @Test public void pagePreferencesLiveUnderTheirPrefix() {
        launch();
        // The key is trimmed and stored as "h5:theme" in the "niwo" preferences.
        bridge("setPref", " theme ", "dark");
        assertEquals("dark", bridge("getPref", "theme"));
        assertEquals("dark", activity.getSharedPreferences("niwo", Context.MODE_PRIVATE).getString("h5:theme", null));
        // A blank key is expected to store nothing, not even under the bare prefix.
        bridge("setPref", " ", "lost");
        assertFalse(activity.getSharedPreferences("niwo", Context.MODE_PRIVATE).contains("h5:"));
        bridge("removePref", "theme");
        // A removed or missing preference reads back as an empty string, not null.
        assertEquals("", bridge("getPref", "theme"));
    }
}
