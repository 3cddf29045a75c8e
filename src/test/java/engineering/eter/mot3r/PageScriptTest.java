/*
 * Runs the document-start script the app registers for the WebView in Rhino, on top of the small
 * window built by PAGE. In PAGE, mot3rNatywnie records posted messages, reply() feeds the script's
 * listeners, and logging fakes take the place of service workers, caches, sessionStorage and
 * location. The tests cover service-worker removal with a single reload, the speech shim's
 * one-at-a-time queue, and the notification and screen-protection helpers.
 */
package engineering.eter.mot3r;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

/** The document-start script that the app gives the WebView, run on a plain window in Rhino. */
@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {
    /**
     * setTimeout runs its function at once, so the script's deferred steps finish within one run.
     * The document starts hidden.
     */
    private static final String PAGE = "var window = this, sent = [], listeners = [];"
            + "var mot3rNatywnie = {postMessage: function (s) { sent.push(JSON.parse(s)); },"
            + "  addEventListener: function (t, f) { listeners.push(f); }};"
            + "var document = {visibilityState: 'hidden'};"
            + "function reply(o) { listeners.forEach(function (f) { f({data: JSON.stringify(o)}); }); }"
            + "var log = [], store = {}; window.setTimeout = function (f) { f(); };"
            + "window.navigator = {serviceWorker: {controller: {}, getRegistrations: function () {"
            + "  return [{unregister: function () { log.push('unregister'); }}]; }}};"
            + "window.caches = {keys: function () { return ['v1']; }, delete: function (k) { log.push('delete ' + k); }};"
            + "window.sessionStorage = {getItem: function (k) { return store[k]; }, setItem: function (k, v) { store[k] = v; }};"
            + "window.location = {reload: function () { log.push('reload'); }};";

    private String script;
    private Context js;
    private Scriptable window;

    @Before
    public void loadPage() {
        // Picks the registered script that mentions mot3rLokalnie and checks that ORIGIN is the
        // one origin it is allowed for.
        for (Map.Entry<String, String[]> s : SupportLibReflectionUtil.scripts(
                Strona.start().get().getBridge().getWebView()).entrySet()) {
            if (s.getKey().contains("mot3rLokalnie")) {
                assertEquals(Strona.ORIGIN, String.join(",", s.getValue()));
                script = s.getKey();
            }
        }
        js = Context.enter();
        js.setLanguageVersion(Context.VERSION_ES6);
        js.setOptimizationLevel(-1);
        window = js.initStandardObjects();
        run(PAGE);
        // Setup already runs the script once, so its first removal and reload are in the log
        // before any test.
        run(script);
    }

    @After
    public void leave() {
        Context.exit();
    }

    private String run(String source) {
        return Context.toString(js.evaluateString(window, source, "page", 1, null));
    }

    @Test
    public void serviceWorkersAreRemovedWithOneReload() {
        // A second run of the script unregisters and deletes caches again, but it finds state from
        // the first run and does not reload.
        run(script);
        assertEquals("unregister,delete v1,reload,unregister,delete v1", run("log.join()"));
        // Registering a worker is rejected with the message "sw-off-in-app".
        run("var e; navigator.serviceWorker.register().catch(function (x) { e = x.message; })");
        assertEquals("sw-off-in-app", run("e"));
    }

    @Test
    public void speechShimSpeaksOneUtteranceAtATime() {
        run("var ended = []; var a = new SpeechSynthesisUtterance('raz'); a.lang = 'pl-PL';"
                + "a.onend = function (e) { ended.push(e.type); };"
                + "speechSynthesis.speak(a); speechSynthesis.speak(new SpeechSynthesisUtterance('dwa'));");
        // Only the first utterance is sent, as id 1 with its pl-PL language.
        assertEquals("[{\"tts\":\"mow\",\"id\":1,\"tekst\":\"raz\",\"jezyk\":\"pl-PL\"}]", run("JSON.stringify(sent)"));
        // A koniec for an id other than the one speaking neither ends it nor sends the next.
        run("reply({tts: 'koniec', id: 2})");
        assertEquals("1 false", run("sent.length + ' ' + (ended.length > 0)"));
        // The matching koniec fires onend and sends the second utterance with the default en-US.
        run("reply({tts: 'koniec', id: 1})");
        assertEquals("end", run("ended.join()"));
        assertEquals("{\"tts\":\"mow\",\"id\":2,\"tekst\":\"dwa\",\"jezyk\":\"en-US\"}", run("JSON.stringify(sent[1])"));
    }

    @Test
    public void notifyPostsWhenHiddenAndAsksOnceWhenVisible() {
        // While hidden, powiadom posts t and b and resolves shown true. Once visible, the two
        // calls send a single zgoda request and both resolve false. stan resolves enabled true.
        run("var answers = []; function note(r) { answers.push(r.shown); }"
                + "mot3rLokalnie.powiadom('Tytul', 'Tresc').then(note);"
                + "document.visibilityState = 'visible';"
                + "mot3rLokalnie.powiadom('a', 'b').then(note); mot3rLokalnie.powiadom('c', 'd').then(note);"
                + "mot3rLokalnie.ochronaEkranu.stan().then(function (r) { answers.push(r.enabled); });");
        assertEquals("[{\"t\":\"Tytul\",\"b\":\"Tresc\"},{\"zgoda\":\"powiadomienia\"}]", run("JSON.stringify(sent)"));
        assertEquals("true,false,false,true", run("answers.join()"));
    }
}
