/*
 * Starts MainActivity and prints what came up: lifecycle state, bridge and WebView classes, the
 * loaded page, the secure-window flag, plugin names, each document-start script with its origins,
 * and whether each page listener answers ORIGIN. It asserts nothing; the output is for reading.
 */
package engineering.eter.mot3r;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import java.util.Map;
import java.util.TreeSet;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric: MainActivity through create, start and resume, with the
 * stand-ins of stubs/, and prints what started. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity app = Strona.start().get();
        Bridge bridge = app.getBridge();
        WebView web = bridge.getWebView();
        System.out.println("started: " + app.getClass().getName() + ", " + app.getLifecycle().getCurrentState());
        System.out.println("bridge: " + bridge.getClass().getName() + " with WebView " + web.getClass().getName());
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("secure window: "
                + ((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        // Reads Bridge's private plugins map by reflection; the TreeSet gives a sorted, repeatable
        // list of names.
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("plugins: " + new TreeSet<>(plugins.keySet()));
        for (Map.Entry<String, String[]> script : SupportLibReflectionUtil.scripts(web).entrySet()) {
            System.out.println("document-start script for " + String.join(",", script.getValue()) + ": "
                    + script.getKey().substring(0, Math.min(60, script.getKey().length())) + "...");
        }
        for (String name : new String[] {"mot3rNatywnie", "androidBridge"}) {
            System.out.println("page bridge " + name + " answers " + Strona.ORIGIN + ": "
                    + SupportLibReflectionUtil.listens(web, name, Strona.ORIGIN));
        }
    }
}
