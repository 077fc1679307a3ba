/*
 * Hosts a web app in a full-screen WebView that loads the first reachable entry of ORIGINS, moves
 * to the next origin on main-frame failures, and shows a cached page or an offline panel when
 * every origin has failed. A background check fetches api/app-release from the origins in turn.
 * When that reports a higher versionCode, the app offers to download the APK, which must pass a
 * ZIP header check and match this package name and signing certificates before the system
 * installer opens. A detour to the install-permission screen is resumed in onResume through the
 * pendingUrl preference and the waitingPermission flag. A JavaScript object named NmiApp gives the
 * page app info, update and cache control, clipboard, sharing, vibration, "h5:"-prefixed
 * preferences and navigation, while LocalStore answers intercepted requests and supplies the
 * cached page.
 */
package je.nya.niwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Name of the private preferences file holding the last working origin under "origin", a
     * deferred update URL under "pendingUrl" and page-set values under "h5:" keys.
     */
    private static final String PREFS = "niwo";
    /**
     * Tried in index order with wrap-around; each entry ends in a slash because fetchRelease
     * appends "api/app-release" directly and onPageFinished matches finished URLs by prefix.
     */
    private static final String[] ORIGINS = {"https://origin-one.example/", "https://origin-two.example/", "https://origin-three.example/"};
    /**
     * Request code that lets onActivityResult route the image picker's result back to
     * fileCallback.
     */
    private static final int FILE_CHOOSER = 41;
    /**
     * Reported to the page through bridgeVersion(), info() and the detail of the nmi-bridge-ready
     * event fired after each finished page.
     */
    private static final int BRIDGE_VERSION = 2;
    private SharedPreferences prefs;
    private WebView web;
    private LinearLayout offline;
    /**
     * Indices of origins attempted since the last served page or retry; switchOrigin skips these,
     * and a full set means every origin failed.
     */
    private final Set<Integer> tried = new HashSet<>();
    private int originIndex;
    /**
     * True between choosing the next origin and the posted load, so several error callbacks for
     * one failed load advance only one step.
     */
    private boolean switching;
    /**
     * Set while the user is sent to the unknown-sources settings screen; onResume resumes an
     * update only when it is true.
     */
    private boolean waitingPermission;
    /**
     * Last verified APK handed to the installer, offered again by onResume instead of downloading
     * a second time.
     */
    private File pendingApk;
    private ValueCallback<Uri[]> fileCallback;
    private LocalStore localStore;
    /**
     * Wall-clock time of the last onStop, zero before the first one; onStart measures time in the
     * background against it.
     */
    private long backgroundedAt;
    /**
     * Set before launching the image picker so that returning from it is not counted as a new open
     * by onStart.
     */
    private boolean skipNextOpen;
    /**
     * These three guards keep at most one update check, one download and one update dialog active
     * at a time.
     */
    private boolean checking;
    private boolean downloading;
    private boolean updateDialogShowing;

    /**
     * Builds the view tree in code: a FrameLayout with the WebView and the offline panel on top of
     * it. It then starts the first page load and a silent update check.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        localStore = new LocalStore(this);
        originIndex = prefs.getInt("origin", 0);
        // A stored index outside ORIGINS, for example 5 with three origins, falls back to 0.
        if (originIndex < 0 || originIndex >= ORIGINS.length) originIndex = 0;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xffe7e7e7);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Local file URLs are blocked while content URIs stay loadable, and HTTP subresources on
        // the HTTPS pages are refused.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Appends " NmiApp/9" to the default user agent, so each request carries the same 9 that
        // Bridge.versionCode() returns.
        s.setUserAgentString(s.getUserAgentString() + " NmiApp/9");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chooser());
        web.setDownloadListener((url, ua, disposition, mime, length) -> {
            // Only downloads whose URL contains ".apk" or whose MIME type is the APK type are
            // handled, and other downloads are ignored. The URL goes through resolveApkUrl so that
            // relative and scheme-relative links become absolute.
            if (url == null || !(url.contains(".apk") || "application/vnd.android.package-archive".equals(mime))) return;
            downloadAndInstall(resolveApkUrl(url));
        });
        // Exposes Bridge to pages in this WebView as the JavaScript object NmiApp.
        web.addJavascriptInterface(new Bridge(), "NmiApp");
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        offline = new LinearLayout(this);
        offline.setOrientation(LinearLayout.VERTICAL);
        offline.setGravity(Gravity.CENTER);
        offline.setPadding(72, 72, 72, 72);
        // Hidden until switchOrigin finds no untried origin and no cached page.
        offline.setVisibility(View.GONE);
        TextView message = new TextView(this);
        message.setText(R.string.offline);
        message.setTextColor(0xff111111);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        // Retry starts a new round from origin 0 with an empty tried set, not from the last stored
        // origin.
        retry.setOnClickListener(v -> { tried.clear(); originIndex = 0; loadCurrent(); });
        offline.addView(message);
        offline.addView(retry);
        root.addView(offline, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // checkUpdate(false) stays silent unless a newer release is found.
        loadCurrent(); checkUpdate(false);
    }

    /**
     * Marks the origin as tried before loading, so a failure of this load makes switchOrigin pick
     * another one; it also brings the WebView back in front of the offline panel.
     */
    private void loadCurrent() { tried.add(originIndex); offline.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(ORIGINS[originIndex]); }

    /**
     * Walks forward from the current index with wrap-around to the first untried origin. For
     * example, with three origins, index 1 and tried {1}, it checks 2 and picks it; index 1 itself
     * is checked last, when i equals the length.
     */
    private void switchOrigin() {
        if (switching) return;
        int next = -1;
        for (int i = 1; i <= ORIGINS.length; i++) {
            int c = (originIndex + i) % ORIGINS.length;
            if (!tried.contains(c)) { next = c; break; }
        }
        if (next < 0) {
            // Every origin failed: show the cached page if there is one, else the offline view
            String cached = localStore.cachedPage();
            if (cached == null || cached.isEmpty()) {
                web.setVisibility(View.GONE);
                offline.setVisibility(View.VISIBLE);
            } else {
                offline.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                // The cached HTML gets the current origin as its base URL, so its relative links
                // and scripts resolve against that origin.
                web.loadDataWithBaseURL(ORIGINS[originIndex], cached, "text/html", "utf-8", null);
            }
            return;
        }
        // The load is posted rather than run inside the error callback that called this method,
        // and switching blocks further calls until it runs.
        switching = true; originIndex = next; web.post(() -> { switching = false; loadCurrent(); });
    }

    static boolean allowedHost(String host) { return "origin-one.example".equals(host) || "origin-two.example".equals(host) || "origin-three.example".equals(host); }
    private String https(String url) { if (url == null) return ""; if (url.startsWith("http://origin-one.example") || url.startsWith("http://origin-two.example") || url.startsWith("http://origin-three.example")) return "https://" + url.substring(7); return url; }

    private String resolveApkUrl(String value) {
        String url = (value == null) ? "" : value.trim();
        if (url.isEmpty()) return "";
        if (url.startsWith("//")) url = "https:" + url;
        if (url.startsWith("/")) {
            String base = (web != null) ? web.getUrl() : "";
            if (base == null || base.isEmpty()) base = ORIGINS[originIndex];
            try { return new java.net.URL(new java.net.URL(base), url).toString(); }
            catch (Exception ignored) { return ""; }
        }
        return https(url);
    }

    /**
     * Tries each origin once on a background thread, starting from the current one, and stops at
     * the first that returns parseable JSON. startIndex is copied so that origin switches during
     * the loop do not change its order. The result is handled on the UI thread and skipped if the
     * activity is finishing; manual is true only for the page's requestUpdate, and only then do
     * failure or up-to-date show a toast.
     */
    private void checkUpdate(boolean manual) {
        if (checking || downloading) return;
        checking = true;
        int startIndex = originIndex;
        new Thread(() -> {
            JSONObject data = null;
            for (int i = 0; i < ORIGINS.length && data == null; i++) {
                String base = ORIGINS[(startIndex + i) % ORIGINS.length];
                data = fetchRelease(base);
            }
            final JSONObject release = data;
            checking = false;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (release == null) { if (manual) Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show(); return; }
                int latest = release.optInt("versionCode", 0);
                // 9 is the version code this build reports through Bridge.versionCode(), so only a
                // strictly higher versionCode offers the update; a missing field reads as 0.
                if (latest > 9) showUpdateDialog(release);
                else if (manual) Toast.makeText(this, R.string.update_latest, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /**
     * GETs base + "api/app-release" with 8-second connect and read timeouts and parses the body as
     * JSON. A non-200 status, an I/O error or a non-JSON body gives null, so checkUpdate moves on
     * to the next origin. Lines are joined without newlines, which JSON parsing does not need.
     */
    private JSONObject fetchRelease(String base) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(base + "api/app-release").openConnection();
            if (conn instanceof javax.net.ssl.HttpsURLConnection) conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception ignored) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }

    private void showUpdateDialog(JSONObject release) {
        // updateDialogShowing is cleared only by the dismiss listener, which runs for both buttons
        // and for cancel, so at most one dialog is shown at a time.
        if (updateDialogShowing || isFinishing()) return;
        updateDialogShowing = true;
        String notes = release.optString("notes", "").trim();
        String message = getString(R.string.update_message);
        if (!notes.isEmpty()) message += "\n" + notes;
        // The URL is upgraded here and resolved again only when the button is pressed, so a
        // root-relative path resolves against the page showing at that moment.
        final String apkUrl = https(release.optString("apkUrl", ""));
        new AlertDialog.Builder(this).setTitle(R.string.update_title).setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.update_now, (dialog, which) -> downloadAndInstall(resolveApkUrl(apkUrl)))
                .setNegativeButton(R.string.update_later, null)
                .setOnDismissListener(dialog -> updateDialogShowing = false).show();
    }

    /**
     * Hands a URL to an external browser and tells the user so; an empty URL or no matching
     * activity only shows the failure toast.
     */
    private void openApkInBrowser(String url) {
        if (url == null || url.isEmpty()) { Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show(); return; }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(this, R.string.update_open_browser, Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns at once on a blank URL or while a download runs. At API level O and later, without
     * permission to request installs, it saves the URL under pendingUrl, opens this app's
     * unknown-sources setting and stops; onResume calls it again once the permission is granted.
     */
    private void downloadAndInstall(String apkUrl) {
        if (apkUrl.isEmpty()) return;
        if (downloading) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            // Ask for the install permission; onResume picks the download up again
            waitingPermission = true;
            Toast.makeText(this, R.string.install_permission, Toast.LENGTH_LONG).show();
            try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); }
            catch (ActivityNotFoundException ignored) { waitingPermission = false; }
            prefs.edit().putString("pendingUrl", apkUrl).apply();
            return;
        }
        downloading = true;
        // The dialog cannot be cancelled and stays until the background thread reports back.
        AlertDialog progress = new AlertDialog.Builder(this).setMessage(R.string.update_downloading).setCancelable(false).show();
        new Thread(() -> {
            HttpURLConnection conn = null; File out = null; Exception failure = null;
            try {
                conn = (HttpURLConnection) new java.net.URL(apkUrl).openConnection();
                conn.setInstanceFollowRedirects(true); conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
                if (conn.getResponseCode() != 200) throw new IllegalStateException("status");
                // Falls back to the internal cache directory when external app storage is
                // unavailable; the fixed file name means each download replaces the previous file.
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); if (dir == null) dir = getCacheDir();
                out = new File(dir, "niwo-update.apk");
                try (InputStream in = conn.getInputStream(); java.io.FileOutputStream stream = new java.io.FileOutputStream(out)) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = in.read(buffer)) >= 0) stream.write(buffer, 0, read);
                }
                // Files under 20000 bytes, files without the ZIP signature and archives not
                // matching this app's package and certificates all throw; the catch below then
                // deletes the file.
                if (out.length() < 20000 || !looksLikeApk(out)) throw new IllegalStateException("apk");
                if (!signedLikeThisApp(out)) throw new IllegalStateException("apk");
            } catch (Exception e) { failure = e; if (out != null) out.delete(); }
            finally { if (conn != null) conn.disconnect(); }
            final Exception err = failure; final File saved = out;
            // downloading is reset first, so a later attempt is possible even when the activity is
            // finishing.
            runOnUiThread(() -> { downloading = false; if (!isFinishing()) progress.dismiss();
                if (err == null && saved != null && saved.exists()) promptInstall(saved);
                else Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show(); });
        }).start();
    }

    // An APK is a ZIP archive, so it starts with "PK"
    private boolean looksLikeApk(File file) {
        // A file shorter than two bytes reads fewer than 2 and is rejected, and any read error
        // also returns false.
        try (InputStream in = new java.io.FileInputStream(file)) {
            byte[] head = new byte[2]; return in.read(head) == 2 && head[0] == 'P' && head[1] == 'K';
        } catch (Exception ignored) { return false; }
    }

    // An update must be this package, signed with the same certificates as the installed app
    @SuppressWarnings("deprecation")
    private boolean signedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            // A failed parse, a different package name or an empty signature list rejects the
            // file.
            if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) return false;
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (self == null || self.signatures == null || self.signatures.length == 0) return false;
            // Certificates are compared as sets of their character strings, so order does not
            // matter, but the archive must carry exactly the installed app's certificates, no more
            // and no fewer.
            Set<String> own = new HashSet<>();
            for (Signature sig : self.signatures) own.add(sig.toCharsString());
            Set<String> theirs = new HashSet<>();
            for (Signature sig : archive.signatures) theirs.add(sig.toCharsString());
            return own.equals(theirs);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Records the file in pendingApk, then shares it through the "<package>.files" FileProvider
     * authority with a read grant so the installer can open it. If no installer activity exists,
     * only a toast is shown.
     */
    private void promptInstall(File apk) {
        pendingApk = apk;
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(intent); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Counts a return as a new open through localStore.nextOpen() only after more than 1500 ms in
     * the background. For example, a stop at t=10000 and a start at t=12000 counts, while a start
     * at t=11000 does not. The first start has backgroundedAt 0 and is skipped, and a return from
     * the image picker is skipped once through skipNextOpen.
     */
    @Override protected void onStart() {
        super.onStart();
        if (skipNextOpen) { skipNextOpen = false; return; }
        if (backgroundedAt > 0 && System.currentTimeMillis() - backgroundedAt > 1500) localStore.nextOpen();
    }

    @Override protected void onStop() { backgroundedAt = System.currentTimeMillis(); super.onStop(); }

    /**
     * Acts only after a permission detour, and only once installs may be requested; otherwise
     * waitingPermission stays set and the next resume checks again. A previously verified APK
     * still on disk is offered before pendingUrl is downloaded again.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!waitingPermission) return;
        String pendingUrl = prefs.getString("pendingUrl", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) return;
        waitingPermission = false; prefs.edit().remove("pendingUrl").apply();
        if (pendingApk != null && pendingApk.exists()) promptInstall(pendingApk);
        else if (!pendingUrl.isEmpty()) downloadAndInstall(pendingUrl);
    }

    /**
     * Back steps through the WebView history first, and leaves the activity when there is no
     * history or the offline panel is showing.
     */
    @Override public void onBackPressed() { if (web != null && web.getVisibility() == View.VISIBLE && web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // A cancelled picker answers the callback with null, and fileCallback is dropped
        // afterwards so Chooser never answers it a second time.
        if (code == FILE_CHOOSER) { Uri[] values = result == RESULT_OK ? chosenImages(data) : null; if (fileCallback != null) fileCallback.onReceiveValue(values); fileCallback = null; return; }
        super.onActivityResult(code, result, data);
    }

    /**
     * Several selections arrive in ClipData and a single one in getData; when neither is present,
     * the platform parser decides and may return null.
     */
    private Uri[] chosenImages(Intent data) {
        if (data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) { Uri[] out = new Uri[clip.getItemCount()]; for (int i = 0; i < clip.getItemCount(); i++) out[i] = clip.getItemAt(i).getUri(); return out; }
        if (data.getData() != null) return new Uri[]{data.getData()};
        return WebChromeClient.FileChooserParams.parseResult(RESULT_OK, data);
    }

    @Override protected void onDestroy() { if (web != null) web.destroy(); super.onDestroy(); }

    /**
     * Clears LocalStore's static entries and the WebView cache, including disk files, then reloads
     * the current URL. With no URL or a data: URL, it starts a fresh round from the current origin
     * with tried emptied.
     */
    private void hardReloadWeb() {
        if (web == null) return;
        localStore.clearStatic();
        web.clearCache(true);
        String current = web.getUrl();
        if (current != null && !current.isEmpty() && !current.startsWith("data:")) {
            web.loadUrl(current);
            return;
        }
        tried.clear();
        loadCurrent();
    }

    /**
     * Reports online when the active network has a Wi-Fi, cellular or Ethernet transport. No
     * active network or no capabilities means offline, while a missing ConnectivityManager or an
     * exception counts as online.
     */
    private boolean onlineNow() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Exception ignored) { return true; }
    }

    /**
     * Normalizes bridge input: null becomes empty, whitespace is trimmed first, and the result is
     * cut to max characters. For example, with max 80, a 100-character key keeps its first 80
     * characters, and surrounding spaces do not count toward the limit.
     */
    private String clipSafe(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() > max) return s.substring(0, max);
        return s;
    }

    /**
     * Sends every resource request through LocalStore, keeps navigation to the allowed hosts
     * inside the WebView and turns main-frame failures into origin switches.
     */
    private final class Client extends WebViewClient {
        /**
         * A non-null response from LocalStore answers the request, and null lets the WebView load
         * from the network.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return localStore.intercept(request); }
        /**
         * Links to any other host, a null host included, open in an external app and are not
         * loaded here; a missing handler is ignored.
         */
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { Uri uri = request.getUrl(); if (uri != null && !allowedHost(uri.getHost())) { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {} return true; } return false; }
        /**
         * A finished URL under an origin records that origin as the working one: it is stored in
         * preferences, and tried is reset to just that index so later failures start a new round
         * from it.
         */
        public void onPageFinished(WebView view, String finishedUrl) {
            if (finishedUrl == null) return;
            for (int i = 0; i < ORIGINS.length; i++) {
                // A failed load finishes too: an origin already tried and left behind is that
                // failure, not a served page, and changes nothing.
                if (finishedUrl.startsWith(ORIGINS[i]) && (i == originIndex || !tried.contains(i))) {
                    originIndex = i;
                    prefs.edit().putInt("origin", i).apply();
                    tried.clear();
                    tried.add(i);
                    break;
                }
            }
            // Fired after every finished load, cached pages included, so page scripts can wait for
            // nmi-bridge-ready before calling NmiApp; errors inside the dispatch are swallowed.
            view.evaluateJavascript("(function(){try{window.dispatchEvent(new CustomEvent('nmi-bridge-ready',{detail:{bridgeVersion:" + BRIDGE_VERSION + "}}));}catch(e){}})();", null);
        }
        /**
         * Only main-frame errors switch origin; failed images, scripts and other subresources are
         * left to the page.
         */
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request != null && request.isForMainFrame()) switchOrigin(); }
        /**
         * Only gateway statuses 502, 503 and 504 on the main frame switch origin; other HTTP
         * errors such as 404 stay on the current origin.
         */
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request != null && request.isForMainFrame() && response != null && (response.getStatusCode() == 502 || response.getStatusCode() == 503 || response.getStatusCode() == 504)) switchOrigin(); }
        /**
         * Certificate errors are never accepted: the load is cancelled and the next origin tried.
         */
        public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, SslError error) { handler.cancel(); switchOrigin(); }
    }

    /**
     * Answers the page's file requests with the system picker, and the result comes back through
     * onActivityResult.
     */
    private final class Chooser extends WebChromeClient {
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An earlier callback still waiting is completed with null first, so no request is
            // left without an answer.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The accept types in params are not consulted: only images are offered, with multiple
            // selection allowed.
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If the launch fails, the callback gets null, is dropped, and false is returned.
            try { skipNextOpen = true; startActivityForResult(intent, FILE_CHOOSER); return true; }
            catch (Exception ignored) { fileCallback.onReceiveValue(null); fileCallback = null; return false; }
        }
    }

    /**
     * JavaScript calls these methods off the UI thread, so anything touching views, dialogs or the
     * window is posted with runOnUiThread, and WebView reads wait there for their result.
     */
    private final class Bridge {
        /**
         * Runs read on the UI thread and blocks the calling JavaScript thread until it finishes;
         * an exception from read comes back out of task.get wrapped by FutureTask.
         */
        private <T> T onUiThread(Callable<T> read) throws Exception { FutureTask<T> task = new FutureTask<>(read); runOnUiThread(task); return task.get(); }
        /**
         * These values match the " NmiApp/9" user-agent suffix and the versionCode threshold in
         * checkUpdate.
         */
        @JavascriptInterface public int versionCode() { return 9; }
        @JavascriptInterface public String versionName() { return "1.0.8"; }
        @JavascriptInterface public int bridgeVersion() { return BRIDGE_VERSION; }

        /**
         * Returns bridge method names as a JSON array string so a page can test for a feature
         * before calling it. Each name matches a method below, and the list is fixed text that has
         * to follow any change to the methods.
         */
        @JavascriptInterface
        public String capabilities() {
            JSONArray list = new JSONArray();
            String[] names = {
                    "bridgeVersion", "capabilities", "versionCode", "versionName", "info",
                    "requestUpdate", "openDownload", "softUpdate", "clearCache", "reload",
                    "toast", "setClipboard", "getClipboard", "shareText", "openExternal", "vibrate",
                    "keepScreenOn", "getPref", "setPref", "removePref",
                    "goBack", "canGoBack", "closeApp", "openAppSettings", "isOnline"
            };
            for (String n : names) list.put(n);
            return list.toString();
        }

        /**
         * Builds one JSON snapshot, and only the current URL is read on the UI thread. Any failure
         * returns "{}" rather than partial data.
         */
        @JavascriptInterface
        public String info() {
            try {
                JSONObject o = new JSONObject();
                o.put("bridgeVersion", BRIDGE_VERSION);
                o.put("versionCode", 9);
                o.put("versionName", "1.0.8");
                o.put("packageName", getPackageName());
                o.put("sdk", Build.VERSION.SDK_INT);
                o.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
                o.put("model", Build.MODEL == null ? "" : Build.MODEL);
                o.put("online", onlineNow());
                o.put("originIndex", originIndex);
                JSONArray origins = new JSONArray();
                for (String origin : ORIGINS) origins.put(origin);
                o.put("origins", origins);
                String current = onUiThread(() -> (web != null) ? web.getUrl() : "");
                o.put("url", current == null ? "" : current);
                return o.toString();
            } catch (Exception ignored) { return "{}"; }
        }

        @JavascriptInterface public boolean isOnline() { return onlineNow(); }

        /**
         * Runs a manual check, so the page's request ends in a dialog or a toast unless a check or
         * download is already running.
         */
        @JavascriptInterface public void requestUpdate() { runOnUiThread(() -> checkUpdate(true)); }
        /**
         * Resolves the URL on the UI thread, where web.getUrl() may be read, and shows the failure
         * toast for blank or unresolvable input.
         */
        @JavascriptInterface public void openDownload(String url) {
            runOnUiThread(() -> {
                final String target = resolveApkUrl(url);
                if (target.isEmpty()) { Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show(); return; }
                downloadAndInstall(target);
            });
        }
        /**
         * Same as reload(true).
         */
        @JavascriptInterface public void softUpdate() { runOnUiThread(MainActivity.this::hardReloadWeb); }
        /**
         * Clears both caches like softUpdate but leaves the current page as it is.
         */
        @JavascriptInterface public void clearCache() { runOnUiThread(() -> { localStore.clearStatic(); if (web != null) web.clearCache(true); }); }
        @JavascriptInterface public void reload(boolean hard) { runOnUiThread(() -> { if (hard) hardReloadWeb(); else if (web != null) web.reload(); }); }

        /**
         * Empty or whitespace-only messages are dropped, and longer ones are cut to 200
         * characters.
         */
        @JavascriptInterface
        public void toast(String message) {
            final String value = clipSafe(message, 200);
            if (value.isEmpty()) return;
            runOnUiThread(() -> Toast.makeText(MainActivity.this, value, Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public void setClipboard(String text) {
            // Trimmed and cut to 8000 characters; an empty value still replaces the clipboard.
            final String value = clipSafe(text, 8000);
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null) return;
                cm.setPrimaryClip(ClipData.newPlainText("nmi", value));
            });
        }

        /**
         * Reads only the first clip item, coerced to text, capped at 8000 characters; any failure
         * returns an empty string.
         */
        @JavascriptInterface
        public String getClipboard() {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null || !cm.hasPrimaryClip()) return "";
                ClipData clip = cm.getPrimaryClip();
                if (clip == null || clip.getItemCount() < 1) return "";
                CharSequence text = clip.getItemAt(0).coerceToText(MainActivity.this);
                return clipSafe(text == null ? "" : text.toString(), 8000);
            } catch (Exception ignored) { return ""; }
        }

        /**
         * Opens the system share sheet for non-empty text of up to 8000 characters.
         */
        @JavascriptInterface
        public void shareText(String text) {
            final String value = clipSafe(text, 8000);
            if (value.isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, value);
                    startActivity(Intent.createChooser(intent, null));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Reuses resolveApkUrl for any link, so root-relative paths resolve against the current
         * page. Only http and https results are launched, and other schemes such as intent: get
         * the failure toast.
         */
        @JavascriptInterface
        public void openExternal(String url) {
            runOnUiThread(() -> {
                final String target = resolveApkUrl(url);
                if (target.isEmpty() || (!target.startsWith("https://") && !target.startsWith("http://"))) {
                    Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void vibrate(int ms) {
            // Clamps the duration to 1 through 2000 ms, so 0 or a negative value becomes 1 and
            // 5000 becomes 2000; the one-shot effect API is used from API level O and the older
            // call below it.
            final int duration = Math.max(1, Math.min(ms, 2000));
            runOnUiThread(() -> {
                try {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v == null || !v.hasVibrator()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(duration);
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * The flag lasts until the page calls this again with false.
         */
        @JavascriptInterface
        public void keepScreenOn(boolean enabled) {
            runOnUiThread(() -> {
                if (enabled) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        /**
         * Keys are trimmed, limited to 80 characters and stored under an "h5:" prefix, so the page
         * cannot reach the app's own "origin" and "pendingUrl" entries. Keys that share their
         * first 80 characters map to the same entry. A blank key or an absent value gives an empty
         * string.
         */
        @JavascriptInterface
        public String getPref(String key) {
            final String k = clipSafe(key, 80);
            if (k.isEmpty()) return "";
            return prefs.getString("h5:" + k, "");
        }

        /**
         * Values are capped at 8000 characters, and null is stored as an empty string.
         */
        @JavascriptInterface
        public void setPref(String key, String value) {
            final String k = clipSafe(key, 80);
            if (k.isEmpty()) return;
            prefs.edit().putString("h5:" + k, clipSafe(value, 8000)).apply();
        }

        /**
         * Uses the same key normalization, so it removes exactly the entry setPref wrote for that
         * key.
         */
        @JavascriptInterface
        public void removePref(String key) {
            final String k = clipSafe(key, 80);
            if (k.isEmpty()) return;
            prefs.edit().remove("h5:" + k).apply();
        }

        /**
         * Reads the history on the UI thread and blocks until it answers; any failure reports
         * false.
         */
        @JavascriptInterface public boolean canGoBack() { try { return onUiThread(() -> web != null && web.canGoBack()); } catch (Exception ignored) { return false; } }
        @JavascriptInterface
        public void goBack() { runOnUiThread(() -> { if (web != null && web.canGoBack()) web.goBack(); }); }

        /**
         * Finishes this activity only; it does not stop other app components.
         */
        @JavascriptInterface public void closeApp() { runOnUiThread(() -> finish()); }

        /**
         * Opens this app's system details screen, and shows the generic failure toast if no
         * activity handles it.
         */
        @JavascriptInterface
        public void openAppSettings() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
