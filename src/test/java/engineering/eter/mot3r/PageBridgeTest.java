/*
 * Posts page messages to the mot3rNatywnie listener and checks what the app makes of them.
 * Messages with t and b become notifications, a zgoda message leads to a permission request, and
 * tts messages feed a speech engine that answers the page with koniec or blad per id. The file
 * also checks the script the WebView evaluates after a long pause. Each post goes through
 * Strona.post, which returns the list of replies that reach the page.
 */
package engineering.eter.mot3r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * The exact script the app evaluates on return; LastScript compares against it verbatim.
     */
    private static final String POWROT = "window.dispatchEvent(new Event('mot3r-powrot'))";

    private static List<String> page(MainActivity app, String json) {
        return Strona.post(app, "mot3rNatywnie", json);
    }

    @Test
    public void pageMessagesBecomeNotifications() {
        MainActivity app = Strona.start().get();
        page(app, "{\"t\":\"x\",\"b\":\"hidden\"}");
        assertTrue("no permission on sdk 35, nothing shown", Strona.notifications().getAllNotifications().isEmpty());

        Strona.grantNotifications();
        page(app, "{\"t\":\"ignored\",\"b\":\"first\"}");
        // An empty b gets the default text "You have a new message".
        page(app, "{\"b\":\"\"}");
        char[] longText = new char[250];
        Arrays.fill(longText, 'a');
        // 250 characters of text are cut to the first 200.
        page(app, "{\"b\":\"" + new String(longText) + "\"}");
        // Malformed JSON is dropped without a notification.
        page(app, "{not json");
        // The same message from another origin is not shown, leaving three notifications with ids
        // 1 to 3 in posting order.
        SupportLibReflectionUtil.post(app.getBridge().getWebView(), "mot3rNatywnie", "https://other.example", true,
                "{\"b\":\"foreign\"}");

        List<Notification> shown = Strona.notifications().getAllNotifications();
        assertEquals(3, shown.size());
        for (Notification n : shown) {
            assertEquals("wiadomosci", n.getChannelId());
            assertEquals("mot3r", n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals(Arrays.asList("first", "You have a new message", new String(longText, 0, 200)),
                Arrays.asList(text(1), text(2), text(3)));
    }

    private static String text(int id) {
        return Strona.notifications().getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void consentMessageAsksForNotificationsOnlyWithoutThem() {
        MainActivity app = Strona.start().get();
        page(app, "{\"zgoda\":\"powiadomienia\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // The request goes out under code 701 for POST_NOTIFICATIONS alone.
        assertEquals(701, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));

        // A fresh app, with the permission granted before the message, makes no request at all.
        MainActivity granted = Strona.start().get();
        Strona.grantNotifications();
        page(granted, "{\"zgoda\":\"powiadomienia\"}");
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void speechQueuesUntilReadyAndAnswersThePage() {
        ActivityController<MainActivity> run = Strona.start();
        MainActivity app = run.get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl-PL"));
        List<String> replies = page(app, "{\"tts\":\"mow\",\"id\":7,\"tekst\":\"raz\",\"jezyk\":\"pl-PL\"}");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        page(app, "{\"tts\":\"mow\",\"id\":8,\"tekst\":\"dwa\"}");
        assertEquals(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue("nothing before the engine is ready", shadowOf(engine).getSpokenTextList().isEmpty());

        // Both queued utterances are spoken in order only once init reports success.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("raz", "dwa"), shadowOf(engine).getSpokenTextList());
        // The last utterance named no language, so the engine is left on en-US. The next message,
        // id 9, sets pl-PL again.
        assertEquals(Locale.forLanguageTag("en-US"), shadowOf(engine).getCurrentLanguage());
        // the engine's own callbacks name the page's ids
        assertEquals(Arrays.asList("{\"tts\":\"koniec\",\"id\":7}", "{\"tts\":\"koniec\",\"id\":8}"), replies);

        page(app, "{\"tts\":\"mow\",\"id\":9,\"tekst\":\"trzy\",\"jezyk\":\"pl-PL\"}");
        assertEquals(Locale.forLanguageTag("pl-PL"), shadowOf(engine).getCurrentLanguage());
        replies.clear();
        // The engine's utterance id is the page's id: onError for "9" answers blad 9, and onStop
        // answers koniec.
        shadowOf(engine).getUtteranceProgressListener().onError("9");
        shadowOf(engine).getUtteranceProgressListener().onStop("10", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"tts\":\"blad\",\"id\":9}", "{\"tts\":\"koniec\",\"id\":10}"), replies);

        page(app, "{\"tts\":\"stop\"}");
        assertTrue(shadowOf(engine).isStopped());
        // Destroying the activity shuts the engine down.
        run.pause().stop().destroy();
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void speechStopEmptiesTheQueueAndFailedInitAnswersErrors() {
        MainActivity app = Strona.start().get();
        page(app, "{\"tts\":\"mow\",\"id\":1,\"tekst\":\"raz\"}");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A stop before init empties the queue, so nothing is spoken once the engine is ready.
        page(app, "{\"tts\":\"stop\"}");
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).getSpokenTextList().isEmpty());

        MainActivity failing = Strona.start().get();
        List<String> replies = page(failing, "{\"tts\":\"mow\",\"id\":1,\"tekst\":\"raz\"}");
        page(failing, "{\"tts\":\"mow\",\"id\":2,\"tekst\":\"dwa\"}");
        TextToSpeech broken = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(broken).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        page(failing, "{\"tts\":\"mow\",\"id\":3,\"tekst\":\"trzy\"}");
        assertEquals(broken, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Arrays.asList("{\"tts\":\"blad\",\"id\":1}", "{\"tts\":\"blad\",\"id\":2}",
                "{\"tts\":\"blad\",\"id\":3}"), replies);
    }

    @Test
    public void returnEventFollowsOnlyLongPauses() {
        ActivityController<MainActivity> run = Strona.start();
        LastScript web = new LastScript(run.get());
        run.pause();
        // 29 seconds is just under the threshold, and 30 seconds meets it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        run.resume();
        assertFalse(web.returned());

        run.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        run.resume();
        assertTrue(web.returned());

        web.reset();
        // Calls onResume directly, with no pause since the last resume, so no return event is due.
        run.get().onResume();
        assertFalse("a second resume without a pause", web.returned());
    }

    /** What the WebView last evaluated, with a marker to tell a new evaluation from an old one. */
    private static final class LastScript {
        private final MainActivity app;

        LastScript(MainActivity app) {
            this.app = app;
            reset();
        }

        void reset() {
            app.getBridge().getWebView().evaluateJavascript("marker", null);
        }

        boolean returned() {
            return POWROT.equals(shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript());
        }
    }
}
