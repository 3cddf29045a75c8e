package engineering.eter.mot3r;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Looper;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app started in its host with the WebView glue stand-in, and a page that talks to it. */
final class Strona {
    static final String ORIGIN = "https://app.example";

    private Strona() {}

    static ActivityController<MainActivity> start() {
        SupportLibReflectionUtil.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** What a page of ORIGIN sends to the listener name; returns what comes back to it. */
    static List<String> post(MainActivity app, String name, String json) {
        List<String> replies = SupportLibReflectionUtil.post(app.getBridge().getWebView(), name, ORIGIN, true, json);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
