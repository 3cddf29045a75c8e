/*
 * Checks what a start of MainActivity prepares: a window with FLAG_SECURE, a black WebView parent
 * whose padding follows system-bar and keyboard insets, a cleared WebView cache with its version
 * code saved in preferences, removal of the old apk download but not other files, and the
 * wiadomosci notification channel. A second start then shows that the cache is cleared only when
 * the saved code differs from the app's.
 */
package engineering.eter.mot3r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds insets with a 24 status bar on top, plus the given bottom bar and keyboard heights,
     * so a test can see which bottom value the parent's padding takes.
     */
    private static WindowInsetsCompat insets(int bar, int keyboard) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, bar))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .build();
    }

    @Test
    public void startPreparesWindowWebViewAndStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Only the file named like an app package is expected to go; notes.txt must still exist
        // after the start.
        File old = new File(downloads, "mot3r-1.0.0.apk");
        File other = new File(downloads, "notes.txt");
        assertTrue(old.createNewFile() && other.createNewFile());

        MainActivity app = Strona.start().get();

        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebView web = app.getBridge().getWebView();
        View parent = (View) web.getParent();
        assertEquals(0xFF000000, ((ColorDrawable) parent.getBackground()).getColor());
        // With a 300 keyboard over a 48 bar, the bottom padding is 300. With a 20 keyboard it is
        // 48. In both cases the taller of the two sets it.
        ViewCompat.dispatchApplyWindowInsets(parent, insets(48, 300));
        assertEquals(24, parent.getPaddingTop());
        assertEquals(300, parent.getPaddingBottom());
        ViewCompat.dispatchApplyWindowInsets(parent, insets(48, 20));
        assertEquals(48, parent.getPaddingBottom());

        assertTrue(shadowOf(web).wasClearCacheCalled());
        // The first start saves 1 under kod_webu. The start at the end finds that value and so
        // leaves the cache alone.
        assertEquals(1, context.getSharedPreferences("mot3r_aktualizacje", 0).getLong("kod_webu", -1));
        assertFalse(old.exists());
        assertTrue(other.exists());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("wiadomosci"));

        // the same version code again keeps the cache
        assertFalse(shadowOf(Strona.start().get().getBridge().getWebView()).wasClearCacheCalled());
    }
}
