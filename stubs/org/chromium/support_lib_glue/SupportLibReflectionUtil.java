/*
 * Stand-in for the system WebView's support-library glue, the class that androidx.webkit looks up in
 * the WebView's class loader; the WebView itself is a renderer and is not rebuilt. It answers
 * through the org.chromium.support_lib_boundary interfaces with only what gets called: it reports
 * WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT, keeps each WebView's web message listeners and
 * document-start scripts with their origin rules, and lets a run post a page message to a listener.
 */
package org.chromium.support_lib_glue;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, Object[]>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, Map<String, String[]>> SCRIPTS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    /**
     * Makes Robolectric's WebView a current one that hands out this class's loader, so androidx.webkit
     * finds this glue. Must run before the first WebViewFeature check, since androidx.webkit keeps
     * that first answer.
     */
    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.207";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ClassLoader loader = SupportLibReflectionUtil.class.getClassLoader();
        WebViewFactoryProvider system = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class);
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider",
                Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
                        (p, m, a) -> m.getName().equals("getWebViewClassLoader") ? loader : m.invoke(system, a)));
    }

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (p, m, a) -> {
            switch (m.getName()) {
                case "getSupportedFeatures":
                    return new String[] {Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT};
                case "createWebView":
                    return provider((WebView) a[0]);
                default:
                    return null;
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (p, m, a) -> {
            switch (m.getName()) {
                case "addWebMessageListener":
                    listeners(view).put((String) a[0], new Object[] {a[1], a[2], new LinkedHashMap<>()});
                    return null;
                case "addDocumentStartJavaScript":
                    scripts(view).put((String) a[0], (String[]) a[1]);
                    return (InvocationHandler) (q, n, b) -> scripts(view).remove(a[0]);
                default:
                    return null;
            }
        };
    }

    private static synchronized Map<String, Object[]> listeners(WebView view) {
        return LISTENERS.computeIfAbsent(view, v -> new LinkedHashMap<>());
    }

    /** The document-start scripts of a WebView, each with its origin rules. */
    public static synchronized Map<String, String[]> scripts(WebView view) {
        return SCRIPTS.computeIfAbsent(view, v -> new LinkedHashMap<>());
    }

    /** Whether a listener called name takes messages from pages of origin. */
    public static boolean listens(WebView view, String name, String origin) {
        Object[] listener = listeners(view).get(name);
        return listener != null && Arrays.asList((String[]) listener[0]).contains(origin);
    }

    /**
     * Posts text from a page of origin to the listener called name, as the page's name.postMessage
     * would; it reaches the listener only where its origin rules allow that origin. Returns the list
     * that gathers what the listener sends back to that page through its reply proxy, now and later;
     * like a WebView, one page keeps one reply proxy.
     */
    public static List<String> post(WebView view, String name, String origin, boolean mainFrame, String text) {
        if (!listens(view, name, origin)) return new ArrayList<>();
        Object[] listener = listeners(view).get(name);
        @SuppressWarnings("unchecked")
        Object[] page = ((Map<String, Object[]>) listener[2]).computeIfAbsent(origin, o -> replyProxy());
        InvocationHandler message = (p, m, a) ->
                m.getName().equals("getData") ? text : m.getName().equals("getPorts") ? new InvocationHandler[0] : null;
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                        WebMessageListenerBoundaryInterface.class, (InvocationHandler) listener[1])
                .onPostMessage(view, message, Uri.parse(origin), mainFrame, (InvocationHandler) page[0]);
        @SuppressWarnings("unchecked")
        List<String> replies = (List<String>) page[1];
        return replies;
    }

    /** A reply proxy and the list of what it has sent. */
    private static Object[] replyProxy() {
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        Object[] peer = {null};
        InvocationHandler proxy = (p, m, a) -> {
            if (m.getName().equals("getOrCreatePeer")) {
                if (peer[0] == null) peer[0] = ((Callable<?>) a[0]).call();
                return peer[0];
            }
            if (m.getName().equals("postMessage")) replies.add((String) a[0]);
            return null;
        };
        return new Object[] {proxy, replies};
    }
}
