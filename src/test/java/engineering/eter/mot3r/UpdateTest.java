/*
 * Exercises the update check against a local ReleaseServer that serves a release list at
 * download/wydania.json and an apk file. The app fetches the list at start and offers the chosen
 * release in a dialog. It then downloads through DownloadManager, checks the SHA-256, and opens
 * the installer through a FileProvider URI, or first opens the unknown-sources settings. The tests
 * play the download service themselves. They learn that a check has run from the server's count of
 * answered requests.
 */
package engineering.eter.mot3r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import app.example.ReleaseServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Served as the apk; the hashes in the lists are computed from these bytes.
     */
    private static final byte[] APK = "an update package".getBytes(StandardCharsets.UTF_8);
    private static final String LIST = "download/wydania.json";

    private ReleaseServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps these across tests; each test has new folders and its own permission
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        server = ReleaseServer.start();
        server.put("download/apk/mot3r-1.9.0.apk", APK);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Lower-case hex of the SHA-256 digest, two digits per byte, so 64 characters.
     */
    private static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * One release entry as JSON. When kod is null the field is left out, as for the v1.9.0 entry.
     */
    private static String entry(String system, String version, String kod, String file, String sha) {
        return "{\"system\":\"" + system + "\",\"wersja\":\"" + version + "\"," + (kod == null ? "" : "\"kod\":" + kod + ",")
                + "\"plik\":\"" + file + "\",\"sha256\":\"" + sha + "\"}";
    }

    private void list(String... entries) throws Exception {
        server.put(LIST, ("{\"pozycje\":[" + String.join(",", entries) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until the server has answered count requests in all, then for what the check posts. */
    private AlertDialog checked(int count) throws Exception {
        // count is the total for the whole test, so starts in sequence wait for 1, then 2, and so
        // on. The sleep gives the check's background work time to post its result before the
        // looper is idled.
        Strona.await(() -> server.served() >= count);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing counts. An earlier dismissed dialog gives null, as no dialog
        // does.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the download service: writes what the request names where it points, then reports it done. */
    private static File download(MainActivity app) throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        long id = downloads.getRequestCount() - 1;  // the latest; ids start at 0
        DownloadManager.Request request = downloads.getRequest(id);
        File target = new File(shadowOf(request).getDestination().getPath());
        // Fetches the file from the URL the app asked for and writes it to the requested
        // destination.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, target.toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the download id, which prompts the app to verify the
        // file and install it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return target;
    }

    private static void allowInstalls() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static void assertInstalls(Intent started, File apk) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The installer gets a content URI under the pobrane path with the file's name, plus read
        // permission on it.
        assertEquals("content://engineering.eter.mot3r.fileprovider/pobrane/" + apk.getName(), started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void newestAndroidReleaseIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
        String sha = sha(APK);
        // The ios entry is passed over despite its higher version, and so is 9.9.8 marked brak.
        // 1.8.20 is lower than 1.9.0, which leaves v1.9.0. It has no kod, yet is offered under its
        // listed name.
        list(entry("ios", "9.9.9", "99999", "x.apk", sha),
                entry("android", "9.9.8", "99998", "y.apk", sha).replace("}", ",\"brak\":true}"),
                entry("android", "1.8.20", "10820", "mot3r-1.8.20.apk", sha),
                entry("android", "v1.9.0", null, "apk/mot3r-1.9.0.apk", sha));
        allowInstalls();
        MainActivity app = Strona.start().get();
        AlertDialog dialog = checked(1);
        assertEquals("mot3r v1.9.0", shadowOf(dialog).getTitle().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        File apk = download(app);
        // The file lands in the app's external Downloads folder under the last part of plik.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mot3r-1.9.0.apk"), apk);
        assertInstalls(shadowOf(app).getNextStartedActivity(), apk);
    }

    @Test
    public void installWaitsForThePermission() throws Exception {
        list(entry("android", "1.9.0", "10900", "apk/mot3r-1.9.0.apk", sha(APK)));
        ActivityController<MainActivity> run = Strona.start();
        MainActivity app = run.get();
        click(checked(1), DialogInterface.BUTTON_POSITIVE);
        File apk = download(app);
        // Without install permission the app first opens the unknown-sources settings for its own
        // package.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:engineering.eter.mot3r", settings.getDataString());

        allowInstalls();
        // The resume after the permission is granted starts the pending install.
        run.pause().resume();
        assertInstalls(shadowOf(app).getNextStartedActivity(), apk);
    }

    @Test
    public void aClosedScreenInstallsNothing() throws Exception {
        list(entry("android", "1.9.0", "10900", "apk/mot3r-1.9.0.apk", sha(APK)));
        allowInstalls();
        ActivityController<MainActivity> run = Strona.start();
        click(checked(1), DialogInterface.BUTTON_POSITIVE);
        // The activity is gone before the download completes, so completion starts nothing.
        run.pause().stop().destroy();
        download(run.get());
        assertNull(shadowOf(run.get()).getNextStartedActivity());
    }

    @Test
    public void wrongHashDeletesTheDownload() throws Exception {
        // The listed hash belongs to other bytes, so the download is deleted, nothing is
        // installed, and a toast reports the failure.
        list(entry("android", "1.9.0", "10900", "apk/mot3r-1.9.0.apk", sha("other".getBytes(StandardCharsets.UTF_8))));
        allowInstalls();
        MainActivity app = Strona.start().get();
        click(checked(1), DialogInterface.BUTTON_POSITIVE);
        File apk = download(app);
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("The mot3r update could not be downloaded. The app will try again later.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterIsRememberedAndChecksAreThrottled() throws Exception {
        list(entry("android", "1.9.0", "10900", "apk/mot3r-1.9.0.apk", sha(APK)));
        ActivityController<MainActivity> run = Strona.start();
        click(checked(1), DialogInterface.BUTTON_NEGATIVE);
        // Choosing later saves the offered version under pozniej.
        assertEquals("1.9.0", run.get().getSharedPreferences("mot3r_aktualizacje", 0).getString("pozniej", ""));

        run.pause();
        // A 29-minute pause is inside the 30-minute throttle, so the resume fetches nothing. The
        // fresh start does fetch, making 2 requests, yet offers nothing for the saved 1.9.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        run.resume();
        Strona.start();
        assertNull("a later check offers nothing for that version", checked(2));
        assertEquals("a resume within 30 minutes checks nothing", 2, server.served());
    }

    @Test
    public void invalidOrOldReleasesOfferNothing() throws Exception {
        String sha = sha(APK);
        // Each list offers nothing: a file that is not an apk, a 63-character hash, a version no
        // newer than the app, and text that is not JSON.
        String[][] lists = {
            {entry("android", "1.9.0", "10900", "apk/mot3r-1.9.0.zip", sha)},
            {entry("android", "1.9.0", "10900", "apk/mot3r-1.9.0.apk", sha.substring(1))},
            {entry("android", "0.0.1", "1", "apk/mot3r-0.0.1.apk", sha)},
            {"not a list"},
        };
        // Each start fetches the list once, so the expected count rises by one per case.
        int served = 0;
        for (String[] entries : lists) {
            list(entries);
            Strona.start();
            assertNull(String.join(",", entries), checked(++served));
        }
        // With the server closed the count cannot grow, so checked returns at once. No dialog may
        // appear after the failed fetch.
        server.close();
        Strona.start();
        assertNull("an unreachable server", checked(served));
    }
}
