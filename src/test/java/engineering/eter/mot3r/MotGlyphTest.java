/*
 * Drives the MotGlyph plugin through the running app's Capacitor bridge as the page does. Each
 * call is a JSON message on androidBridge, and its answer is picked out of the posted replies by
 * callback id. The tests cover live-update notifications keyed by tunnel, the checks on their
 * arguments, and the notification permission prompt. They also cover the glyph matrix on and off
 * Nothing phones: frame checks, waiting for its service connection, and ending the session when
 * the activity pauses. GlyphMatrixManager's connectionDelayMs, shown() and inSession() let the
 * tests set the connection's timing and inspect the result.
 */
package engineering.eter.mot3r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.nothing.ketchum.GlyphMatrixManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The plugin MotGlyph called as the page calls it, through Capacitor's bridge of the running app. */
@RunWith(RobolectricTestRunner.class)
public class MotGlyphTest {
    /**
     * Kept so that tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> run;
    private MainActivity app;
    /**
     * Replies list returned by the latest send; answer() searches it.
     */
    private List<String> replies;
    /**
     * Counter behind the callback ids; the first call of a test gets "1".
     */
    private int calls;

    @Before
    public void startApp() {
        // No connection delay by default; a test that needs a slow service sets its own value
        // before sending.
        GlyphMatrixManager.connectionDelayMs = 0;
        run = Strona.start();
        app = run.get();
        // Capacitor keeps the page's reply proxy only once it has handed a message on, so the answer to
        // a first call could take its legacy path: the page's first message is an error report instead
        Strona.post(app, "androidBridge", "{\"type\":\"js.error\",\"error\":{}}");
    }

    /** Sends a plugin call as Capacitor's page script does; returns its callback id. */
    private String send(String method, String options) {
        String id = String.valueOf(++calls);
        // The options text is inserted raw, so callers pass ready JSON. Numbers like 55.0 or
        // 4294967296 reach the plugin exactly as written.
        replies = Strona.post(app, "androidBridge", "{\"callbackId\":\"" + id + "\",\"pluginId\":\"MotGlyph\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer that reaches the page for a call: its data, or its error. */
    private JSONObject answer(String id) throws Exception {
        // One-element array, so the lambda passed to await can store the match.
        String[] found = {null};
        Strona.await(() -> {
            // Scans a copy, so a reply added during a looper idle cannot break the iteration. When
            // several replies match, the last one wins.
            for (String reply : new ArrayList<>(replies)) {
                if (reply.contains("\"callbackId\":\"" + id + "\"")) found[0] = reply;
            }
            return found[0] != null;
        });
        JSONObject reply = new JSONObject(found[0]);
        // A failed call yields its error object, which holds message and code. A success with no
        // data yields an empty object, which is how liveUpdateStop's "{}" arises.
        if (!reply.getBoolean("success")) return reply.getJSONObject("error");
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(send(method, options));
    }

    /**
     * Builds a 625-number frame. The first value is spliced in as raw text and the rest are 1 to
     * 624, so index i holds i. This lets a test put a fractional or out-of-range number at index
     * 0.
     */
    private static String frame(String first) {
        StringBuilder pixels = new StringBuilder("[" + first);
        for (int i = 1; i < 625; i++) pixels.append(",").append(i);
        return "{\"pikseleInt\":" + pixels + "]}";
    }

    /**
     * Matrix manager for the application, read after calls to see the frame shown and whether a
     * session is open.
     */
    private static GlyphMatrixManager matrix() {
        return GlyphMatrixManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void liveUpdatesArePostedPerTunnelAndStopped() throws Exception {
        Strona.grantNotifications();
        // The answer echoes the progress and reports posted true. Both promoted flags are false in
        // this environment.
        assertEquals("{\"posted\":true,\"postep\":10,\"promotedEligible\":false,\"promotedAllowed\":false}",
                call("liveUpdateStart", "{\"tytul\":\" Kopia \",\"postep\":10,\"tunel\":\"t1\"}").toString());
        // A progress of 55.0 counts as the integer 55, and the text becomes "t1 · 55%".
        call("liveUpdateUpdate", "{\"tytul\":\"Kopia\",\"postep\":55.0,\"tunel\":\"t1\"}");
        call("liveUpdateStart", "{\"tytul\":\"" + "x".repeat(200) + "\",\"postep\":0,\"tunel\":\"t2\"}");
        assertEquals(2, Strona.notifications().size());
        // Each tunnel is the notification tag under the shared id 33025. The update therefore
        // replaced t1 instead of adding a third notification, and t2 is separate.
        Notification first = Strona.notifications().getNotification("t1", 33025);
        assertEquals("Kopia", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(55, first.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("t1 · 55%", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((first.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(160, Strona.notifications().getNotification("t2", 33025).extras.getString(Notification.EXTRA_TITLE).length());

        // A tunnel given as " t1 " still removes t1, so stop trims the tunnel. Stop answers with
        // no data.
        assertEquals("{}", call("liveUpdateStop", "{\"tunel\":\" t1 \"}").toString());
        assertNull(Strona.notifications().getNotification("t1", 33025));
        assertEquals(1, Strona.notifications().size());
    }

    @Test
    public void invalidLiveUpdatesAreRejected() throws Exception {
        Strona.grantNotifications();
        // Each row pairs options with the expected message. A blank title counts as missing, 1.5
        // is not an integer, 101 is past the 0 to 100 range, and a 161-character tunnel is one
        // over the limit.
        String[][] cases = {
            {"{\"tytul\":\"  \",\"postep\":1,\"tunel\":\"t\"}", "tytul is required"},
            {"{\"tytul\":\"a\",\"postep\":1.5,\"tunel\":\"t\"}", "postep must be an integer from 0 to 100"},
            {"{\"tytul\":\"a\",\"postep\":101,\"tunel\":\"t\"}", "postep must be an integer from 0 to 100"},
            {"{\"tytul\":\"a\",\"postep\":1}", "tunel is required"},
            {"{\"tytul\":\"a\",\"postep\":1,\"tunel\":\"" + "t".repeat(161) + "\"}", "tunel must not exceed 160 characters"},
        };
        for (String[] c : cases) {
            JSONObject error = call("liveUpdateStart", c[0]);
            // Message and code are joined into one string, with the input as the label of a
            // failing case.
            assertEquals(c[0], c[1] + " INVALID_ARGUMENT", error.getString("message") + " " + error.getString("code"));
        }
        // Stop rejects a missing tunnel too. Because no case posted anything, the count stays at
        // 0.
        assertEquals("INVALID_ARGUMENT", call("liveUpdateStop", "{}").getString("code"));
        assertEquals(0, Strona.notifications().size());
    }

    @Test
    public void liveUpdateAsksForThePermission() throws Exception {
        // The permission was not granted first, so the call waits on the system prompt instead of
        // answering.
        String id = send("liveUpdateStart", "{\"tytul\":\"a\",\"postep\":30,\"tunel\":\"t\"}");
        ShadowActivity.PermissionsRequest request = permissionRequest(null);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // A denial still answers, with posted false and the requested progress of 30.
        answerPermission(request, PackageManager.PERMISSION_DENIED);
        assertEquals("{\"posted\":false,\"postep\":30,\"promotedEligible\":false,\"promotedAllowed\":false}",
                answer(id).toString());
        assertEquals(0, Strona.notifications().size());

        id = send("liveUpdateStart", "{\"tytul\":\"a\",\"postep\":40,\"tunel\":\"t\"}");
        // Passing the earlier request makes the wait last until the second prompt is up.
        request = permissionRequest(request);
        // Grants the permission in the shadow before answering, so the app's own permission check
        // agrees with the granted result.
        Strona.grantNotifications();
        answerPermission(request, PackageManager.PERMISSION_GRANTED);
        assertTrue(answer(id).getBoolean("posted"));
        assertEquals(40, Strona.notifications().getNotification("t", 33025).extras.getInt(Notification.EXTRA_PROGRESS));
    }

    /** Answers a permission request the way the system's permission screen does. */
    private void answerPermission(ShadowActivity.PermissionsRequest request, int result) {
        // Delivers the result as the system does, through the activity's
        // dispatchRequestPermissionsResult, with names and results in the intent extras: one
        // result for the one requested permission.
        ReflectionHelpers.callInstanceMethod(app, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result})));
    }

    /** The permission request that follows the one before, once the system's prompt for it is up. */
    private ShadowActivity.PermissionsRequest permissionRequest(ShadowActivity.PermissionsRequest before) {
        // Waits for a different request object and for mHasCurrentPermissionsRequest to be set.
        // Answering before the activity records the pending request would lose the result.
        Strona.await(() -> shadowOf(app).getLastRequestedPermission() != before
                && ReflectionHelpers.<Boolean>getField(app, "mHasCurrentPermissionsRequest"));
        return shadowOf(app).getLastRequestedPermission();
    }

    @Test
    public void glyphMatrixShowsAndClearsFramesOnANothingPhone() throws Exception {
        ShadowBuild.setManufacturer("Nothing");
        assertEquals("{\"supported\":true}", call("glyphMatrixIsSupported", "{}").toString());
        // 4294967295 is 2^32 − 1. It is accepted as unsigned and arrives as −1 in pixel 0.
        assertEquals("{\"supported\":true,\"applied\":true}", call("glyphMatrixShow", frame("4294967295")).toString());
        assertEquals(-1, matrix().shown()[0]);
        assertEquals(624, matrix().shown()[624]);
        assertEquals("{\"supported\":true,\"applied\":true}", call("glyphMatrixClear", "{}").toString());
        assertNull(matrix().shown());

        assertEquals("pikseleInt must contain exactly 625 numbers", call("glyphMatrixShow", "{\"pikseleInt\":[1]}").getString("message"));
        assertEquals("pikseleInt[0] must be an integer", call("glyphMatrixShow", frame("0.5")).getString("message"));
        // 4294967296 is 2^32, the first value past the unsigned 32-bit range, so it is rejected.
        assertEquals("pikseleInt[0] is outside the 32-bit range",
                call("glyphMatrixShow", frame("4294967296")).getString("message"));

        call("glyphMatrixShow", frame("7"));
        // Pause work is posted, so the looper is idled before checking that the session ended and
        // the frame was cleared.
        run.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("pausing ends the session", matrix().inSession());
        assertNull(matrix().shown());
    }

    @Test
    public void glyphMatrixWaitsForItsServiceAndGivesUpAfterFourSeconds() throws Exception {
        // The brand matches despite surrounding spaces and lower case, so Nothing devices are
        // recognised by brand as well as by maker.
        ShadowBuild.setBrand(" nothing ");
        GlyphMatrixManager.connectionDelayMs = 1000;
        String older = send("glyphMatrixShow", frame("1"));
        // Waits until the plugin has opened a session that is still connecting, then sends a
        // second frame.
        Strona.await(matrix()::inSession);
        String newer = send("glyphMatrixShow", frame("2"));
        // The older frame is answered with applied false as soon as a newer one is waiting. After
        // the one-second delay, only the newer frame is shown: pixel 0 holds 2.
        assertEquals("{\"supported\":true,\"applied\":false}", answer(older).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"supported\":true,\"applied\":true}", answer(newer).toString());
        assertEquals(2, matrix().shown()[0]);

        // Pausing ends the session, so the next show must connect again.
        run.pause().resume();
        // 5000 is past the four seconds the plugin waits. After four seconds the call answers with
        // applied false and the session is closed.
        GlyphMatrixManager.connectionDelayMs = 5000;
        String late = send("glyphMatrixShow", frame("3"));
        Strona.await(matrix()::inSession);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("{\"supported\":true,\"applied\":false}", answer(late).toString());
        assertFalse(matrix().inSession());
    }

    @Test
    public void glyphMatrixIsNotSupportedElsewhere() throws Exception {
        // With neither maker nor brand set as above, support is false and show does nothing, never
        // opening a session.
        assertEquals("{\"supported\":false}", call("glyphMatrixIsSupported", "{}").toString());
        assertEquals("{\"supported\":false,\"applied\":false}", call("glyphMatrixShow", frame("1")).toString());
        assertFalse(matrix().inSession());
    }
}
