/*
 * Tests MainActivity as the host of the WebView: which origin it starts on, the user agent, the
 * registered bridge and the silent update check; which errors move it to the next origin; links to
 * other hosts; the image picker; and the back key.
 */
package je.nya.niwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    @Test public void launchLoadsStoredOriginWithAgentBridgeAndSilentUpdateCheck() {
        // A stored origin value of 3 is expected to start on ONE.
        RuntimeEnvironment.getApplication().getSharedPreferences("niwo", Context.MODE_PRIVATE).edit().putInt("origin", 3).commit();
        launch();
        assertEquals(ONE, shadowWeb.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" NmiApp/9"));
        assertNotNull(shadowWeb.getJavascriptInterface("NmiApp"));
        // Launch makes one update request to ONE; it gets a 404, and the check shows no toast.
        assertEquals(1, Origins.hits("origin-one.example/api/app-release"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test public void failoverMovesToTheNextUntriedOriginOnlyOnMainFrameGatewayAndSslErrors() {
        launch();
        WebViewClient client = shadowWeb.getWebViewClient();
        // A subresource error and a 404 on the main frame are both expected to leave ONE loaded.
        client.onReceivedError(web, request(ONE + "app.js", false, "GET"), null);
        client.onReceivedHttpError(web, request(ONE, true, "GET"), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        settle();
        assertEquals(ONE, shadowWeb.getLastLoadedUrl());
        client.onReceivedError(web, request(ONE, true, "GET"), null);
        // The same origin failing twice moves just one step, to TWO, not on to THREE.
        client.onReceivedError(web, request(ONE, true, "GET"), null);
        settle();
        assertEquals(TWO, shadowWeb.getLastLoadedUrl());
        // A 503 on the main frame counts as a gateway error and moves on to THREE.
        client.onReceivedHttpError(web, request(TWO, true, "GET"), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        settle();
        assertEquals(THREE, shadowWeb.getLastLoadedUrl());
        client.onPageFinished(web, THREE + "home");
        // Each finished page is expected to get a script that signals the bridge is ready.
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("nmi-bridge-ready"));
        boolean[] cancelled = {false};
        // The SSL error must be cancelled, and with every origin tried, selection starts over at
        // ONE.
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        settle();
        assertTrue(cancelled[0]);
        assertEquals(ONE, shadowWeb.getLastLoadedUrl());
        // A new launch is expected to begin at THREE, the last origin whose page finished loading,
        // not at ONE, which was loaded last.
        launch();
        assertEquals(THREE, shadowWeb.getLastLoadedUrl());
    }

    @Test public void linksToOtherHostsOpenInAnotherApp() {
        launch();
        WebViewClient client = shadowWeb.getWebViewClient();
        // A link to a host outside the origins is taken from the WebView (true) and opened with
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/a", true, "GET")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/a", intent.getDataString());
        // A link to one of the origins stays in the WebView (false) and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request(TWO + "b", true, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void fileInputPicksImagesAndAlwaysAnswersTheCallback() {
        launch();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Returning true tells the WebView the app took the request and will answer the callback.
        assertTrue(shadowWeb.getWebChromeClient().onShowFileChooser(web, callback, null));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://images/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://images/2")));
        result.setClipData(clip);
        // Two clip items are expected to come back as a two-element array, in order.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals(2, answers.get(0).length);
        assertEquals("content://images/2", answers.get(0)[1].toString());
        shadowWeb.getWebChromeClient().onShowFileChooser(web, callback, null);
        // A cancelled picker is expected to answer null, so the page's file input is never left
        // waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test public void backKeyGoesBackInHistoryElseFinishes() {
        launch();
        shadowWeb.setCanGoBack(true);
        // With history, back is expected to go back once in the WebView; without it, the activity
        // finishes.
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWeb.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
