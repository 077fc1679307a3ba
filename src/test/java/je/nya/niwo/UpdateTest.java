/*
 * Tests the update flow against release JSON served by Origins. A newer release found on launch or
 * on request opens one dialog, and manual checks toast "latest" or "failed" after trying each
 * origin. Without install permission the settings page opens and the download waits for a resume.
 * A checked APK goes to the installer through a FileProvider URI, bad downloads are rejected, and
 * only APK downloads start. downloadReadAs fakes what the device's parser reads from the download
 * and what the installed app is signed with; the tests vary these to reach each path.
 */
package je.nya.niwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
    /**
     * The download path on ONE that release() and the direct download tests point at.
     */
    private static final String APK = "origin-one.example/files/app.apk";

    /**
     * FileProvider keeps each authority's roots in a static cache, and each test has a new data folder.
     */
    @Before public void clearFileProviderRoots() throws Exception {
        // sCache is private, so it is reached by reflection and cleared before each test.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void release(String host, int versionCode) {
        // The installed versionCode is 9 (see BridgeTest), so 10 counts as newer and 9 as latest.
        Origins.serve(host + "/api/app-release", "application/json", "{\"versionCode\":" + versionCode + ",\"notes\":\"Faster start\",\"apkUrl\":\"http://" + APK + "\"}");
    }

    /**
     * With 'P' as the first byte, the body starts "PK", the ZIP signature an APK begins with;
     * another first byte or a small size makes a download that should be rejected.
     */
    private static byte[] apk(int size, char first) { byte[] body = new byte[size]; body[0] = (byte) first; body[1] = 'K'; return body; }

    private ShadowPackageManager packages() { return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()); }

    /**
     * What the device's parser reports for the downloaded file, beside the installed app's certificates.
     */
    private File downloadReadAs(String packageName, String certificate) {
        // Grants install permission and signs the installed app with one certificate; the parser
        // then reports the given package and certificate for the download path, so a mismatch in
        // either can be tested.
        packages().setCanRequestPackageInstalls(true);
        packages().getInternalMutablePackageInfo("je.nya.niwo").signatures = new Signature[]{new Signature("0a0b")};
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "niwo-update.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{new Signature(certificate)};
        packages().setPackageArchiveInfo(file.getPath(), archive);
        return file;
    }

    @Test public void newerReleaseOpensOneDialogWithItsNotesAndLaterClosesIt() {
        release("origin-one.example", 10);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog message is expected to end with the release notes on their own line.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\nFaster start"));
        bridge("requestUpdate");
        // Asking again while the dialog shows opens no second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        bridge("requestUpdate");
        // Once the dialog is dismissed, a new request is expected to open another dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test public void manualCheckToastsLatestOrFailedAndTriesEachOrigin() {
        launch();
        assertEquals(0, ShadowToast.shownToastCount());
        bridge("requestUpdate");
        // Nothing is served, so the manual check ends in the failure toast.
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        // Two hits on THREE: the launch check and this one each reached the last origin after the
        // first two got a 404.
        assertEquals(2, Origins.hits("origin-three.example/api/app-release"));
        release("origin-one.example", 9);
        bridge("requestUpdate");
        assertEquals(activity.getString(R.string.update_latest), ShadowToast.getTextOfLatestToast());
        // ONE now fails with 500 while TWO has a newer release, so the check moves on to TWO and
        // opens the dialog.
        Origins.serve("origin-one.example/api/app-release", 500, "application/json", "{}".getBytes());
        release("origin-two.example", 10);
        bridge("requestUpdate");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void withoutInstallPermissionSettingsOpenAndResumeDownloads() {
        Origins.serve(APK, 200, "application/vnd.android.package-archive", apk(30000, 'P'));
        packages().setCanRequestPackageInstalls(false);
        launch();
        bridge("openDownload", "/files/app.apk");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:je.nya.niwo", settings.getDataString());
        // Without permission, only the settings page opens and nothing is downloaded yet.
        assertEquals(0, Origins.hits(APK));
        controller.pause().resume();
        // Resuming while permission is still missing must not start the download.
        assertEquals(0, Origins.hits(APK));
        downloadReadAs("je.nya.niwo", "0a0b");
        controller.pause().resume();
        settle();
        // Once permission is granted, the next resume downloads the file exactly once.
        assertEquals(1, Origins.hits(APK));
        // The pending URL is expected to be cleared after the download starts, so a later resume
        // doesn't fetch it again.
        assertEquals("", activity.getSharedPreferences("niwo", Context.MODE_PRIVATE).getString("pendingUrl", ""));
    }

    @Test public void updateNowHandsACheckedApkToTheInstaller() {
        release("origin-one.example", 10);
        Origins.serve(APK, 200, "application/vnd.android.package-archive", apk(30000, 'P'));
        File file = downloadReadAs("je.nya.niwo", "0a0b");
        launch();
        // Pressing "update now" downloads the APK, checks it and hands it on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(file.exists());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is shared through the FileProvider authority rather than a file path, with read
        // permission granted.
        assertEquals("content://je.nya.niwo.files/downloads/niwo-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void aBadDownloadToastsAndLeavesNoFile() {
        // Each case breaks one check: a 100-byte body, a wrong first byte, a 404, a different
        // package name and a different certificate.
        Object[][] cases = {{200, apk(100, 'P'), "je.nya.niwo", "0a0b"}, {200, apk(30000, 'Z'), "je.nya.niwo", "0a0b"},
                {404, apk(30000, 'P'), "je.nya.niwo", "0a0b"}, {200, apk(30000, 'P'), "other.app", "0a0b"}, {200, apk(30000, 'P'), "je.nya.niwo", "0c0d"}};
        launch();
        for (Object[] c : cases) {
            Origins.serve(APK, (int) c[0], "application/octet-stream", (byte[]) c[1]);
            File file = downloadReadAs((String) c[2], (String) c[3]);
            ShadowToast.reset();
            bridge("openDownload", "https://" + APK);
            assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
            // Every rejected download must be deleted and must not start the installer.
            assertFalse(file.exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test public void onlyApkDownloadsStartAndRelativeUrlsFollowThePage() {
        launch();
        // An empty URL is expected to give the failure toast.
        bridge("openDownload", "");
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        downloadReadAs("je.nya.niwo", "0a0b");
        // The current page is on TWO, so the relative "/files/x.apk" is expected to resolve there
        // and download even with a generic type.
        shadowWeb.pushEntryToHistory(TWO + "shop/item");
        shadowWeb.getDownloadListener().onDownloadStart("/files/x.apk", "", "", "application/octet-stream", 0);
        settle();
        // A URL without .apk is expected to download when its MIME type is the APK type; Origins
        // drops the query, so the hit is counted under "/get".
        shadowWeb.getDownloadListener().onDownloadStart(ONE + "get?id=1", "", "", "application/vnd.android.package-archive", 0);
        settle();
        // A PDF is neither an .apk path nor the APK type, so it is expected not to be fetched.
        shadowWeb.getDownloadListener().onDownloadStart(ONE + "manual.pdf", "", "", "application/pdf", 0);
        settle();
        assertEquals(1, Origins.hits("origin-two.example/files/x.apk"));
        assertEquals(1, Origins.hits("origin-one.example/get"));
        assertEquals(0, Origins.hits("origin-one.example/manual.pdf"));
    }
}
