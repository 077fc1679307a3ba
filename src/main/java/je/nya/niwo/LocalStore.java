package je.nya.niwo;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline store: keeps the last main page and the static files served through it, under
 * files/local-store, so the cached page shows with its files when every origin fails.
 */
final class LocalStore {
    /**
     * Static files by extension, each followed by its MIME type.
     */
    private static final String[] STATIC_TYPES = {"js", "application/javascript", "css", "text/css", "png", "image/png", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp", "svg", "image/svg+xml", "ico", "image/x-icon",
            "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf"};
    private final File page;
    private final File statics;
    /**
     * Static files fetched since the last open; the rest are fetched again on their next request.
     */
    private final Set<String> fresh = Collections.newSetFromMap(new ConcurrentHashMap<>());

    LocalStore(Context context) {
        File dir = new File(context.getFilesDir(), "local-store");
        page = new File(dir, "page.html"); statics = new File(dir, "static"); statics.mkdirs();
    }

    /**
     * Called off the UI thread for every WebView request; null lets the WebView load it itself.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (uri == null || !"GET".equalsIgnoreCase(request.getMethod()) || !MainActivity.allowedHost(uri.getHost())) return null;
        String url = uri.toString();
        if (request.isForMainFrame()) {
            // Not following redirects lets the WebView see them, and any failure its own error callbacks.
            try {
                HttpURLConnection conn = open(url, request, false);
                String type = conn.getContentType();
                if (conn.getResponseCode() != 200 || type == null || !type.startsWith("text/html")) return null;
                byte[] body = read(conn.getInputStream());
                save(page, body);
                return new WebResourceResponse("text/html", "utf-8", new java.io.ByteArrayInputStream(body));
            } catch (Exception ignored) { return null; }
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT), mime = null;
        for (int i = 0; i < STATIC_TYPES.length; i += 2) if (STATIC_TYPES[i].equals(ext)) mime = STATIC_TYPES[i + 1];
        if (mime == null) return null;
        // Kept by path and query alone: the origins serve the same app, and the cached page shows
        // under whichever origin is current.
        String key = uri.getEncodedPath() + "?" + uri.getEncodedQuery();
        File file = new File(statics, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
        // Fetched once an open; when that fetch fails the kept copy is served.
        if (!fresh.contains(key) || !file.exists()) {
            try {
                HttpURLConnection conn = open(url, request, true);
                if (conn.getResponseCode() == 200) { save(file, read(conn.getInputStream())); fresh.add(key); }
            } catch (Exception ignored) {}
        }
        try { return new WebResourceResponse(mime, null, new FileInputStream(file)); }
        catch (Exception ignored) { return null; }
    }

    String cachedPage() {
        try { return page.exists() ? new String(read(new FileInputStream(page)), StandardCharsets.UTF_8) : null; }
        catch (Exception ignored) { return null; }
    }

    void clearStatic() { File[] files = statics.listFiles(); if (files != null) for (File f : files) f.delete(); fresh.clear(); }

    void nextOpen() { fresh.clear(); }

    /**
     * Sends the request's own headers and the WebView's cookies, and hands Set-Cookie back to it.
     */
    private HttpURLConnection open(String url, WebResourceRequest request, boolean follow) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
        conn.setInstanceFollowRedirects(follow); conn.setConnectTimeout(8000); conn.setReadTimeout(15000);
        if (request.getRequestHeaders() != null) for (Map.Entry<String, String> h : request.getRequestHeaders().entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(url);
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String value : h.getValue()) cookies.setCookie(url, value);
        return conn;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
            while ((read = stream.read(buffer)) >= 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    /**
     * Written aside, then renamed, so a reader on another thread never sees half a file.
     */
    private static void save(File file, byte[] body) throws Exception {
        File part = File.createTempFile("part", null, file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(part)) { out.write(body); }
        if (!part.renameTo(file)) { part.delete(); throw new java.io.IOException("rename"); }
    }
}
