/*
 * An activity built on the Capacitor bridge connects the WebView to native features and runs a
 * self-update cycle through its lifecycle callbacks. onCreate prepares the window, registers the
 * web message listener and the document-start script, and deletes leftover packages. onResume
 * either finishes a pending install or starts an update check, and onPause records the time used
 * for the return event. Page messages go through obsluz to the speech engine or to notifications,
 * and speech results go back through the last reply proxy. The update path runs
 * sprawdzAktualizacje on a worker thread, then zapytaj, pobierz and zainstaluj on the main thread,
 * and the fields pytanie, pobieranie and czekaNaZgode block a new check while a prompt, download
 * or pending install is in progress.
 */
package engineering.eter.mot3r;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Powłoka aplikacji: ciemne tło i wcięcia systemowe, ochrona ekranu (FLAG_SECURE),
 * natywny most dla strony (powiadomienia lokalne, synteza mowy) oraz samoaktualizacja APK.
 * Przy wznowieniu, co najwyżej co pół godziny, pobiera manifest wydań, wybiera najnowsze
 * APK dla Androida, po zgodzie pobiera je przez DownloadManager, sprawdza sumę SHA-256
 * z manifestu i otwiera systemowy instalator. Po powrocie z pauzy trwającej co najmniej
 * 30 s strona dostaje zdarzenie mot3r-powrot.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Notification channel id, used both when the channel is created in ustawMost and when each
     * notification is built in pokaz, so the two must stay the same.
     */
    private static final String KANAL = "wiadomosci";
    // ochrona ekranu (FLAG_SECURE) na czas działania aplikacji
    private static final boolean OCHRONA = true;
    // natywny most i skrypt startowy dokumentu działają tylko dla tych originów
    private static final java.util.Set<String> ORIGINY = new java.util.HashSet<>(java.util.Arrays.asList(
            "https://app.example"
    ));
    /**
     * The page sends four message shapes over mot3rNatywnie: {tts:'mow',id,tekst,jezyk},
     * {tts:'stop'}, {zgoda:...} and {t,b}. The speech shim keeps one utterance in flight and
     * ignores native replies whose id differs from it, and pause puts that utterance back at the
     * front of the queue. OCHRONA is concatenated into the source as a literal, so ochronaEkranu
     * always reports that constant and ustaw cannot change it. The mot3rLokalnie guard stops only
     * the part after it, so the service-worker cleanup and the speech shim run on every load.
     */
    private static final String MOST_PANELU =
        "(function(){var w=window,N=(typeof mot3rNatywnie!=='undefined'&&mot3rNatywnie)?mot3rNatywnie:null;"
      // service worker wyłączony w aplikacji: wyrejestruj istniejące i wyczyść cache
      + "try{var nav=w.navigator||{},sw=nav.serviceWorker;"
      + "if(sw){var byl=!!sw.controller;sw.register=function(){return Promise.reject(new Error('sw-off-in-app'));};"
      + "Promise.resolve(sw.getRegistrations?sw.getRegistrations():[]).then(function(r){r=r||[];"
      + "var z=r.map(function(x){return Promise.resolve(x.unregister()).catch(function(){});});"
      + "var c=w.caches;var k=(c&&c.keys)?Promise.resolve(c.keys()).then(function(ks){"
      + "return Promise.all((ks||[]).map(function(q){return Promise.resolve(c.delete(q)).catch(function(){});}));"
      + "}):Promise.resolve();return Promise.all(z.concat([k])).then(function(){return r.length;});"
      // jednorazowy reload po wyczyszczeniu; znacznik w sessionStorage chroni przed pętlą
      + "}).then(function(n){var ss=w.sessionStorage,juz=false;"
      + "try{juz=!!ss&&ss.getItem('m3sw')==='1';}catch(e){}"
      + "if((byl||n>0)&&!juz){try{if(ss)ss.setItem('m3sw','1');}catch(e){}"
      + "(w.setTimeout||setTimeout)(function(){try{w.location.reload();}catch(e){}},50);}"
      + "}).catch(function(){});}}catch(e){}"
      // gdy WebView nie ma speechSynthesis, strona dostaje zamiennik mówiący przez natywny most
      + "if(N&&!('speechSynthesis' in w)){"
      + "var kol=[],nr=0,biez=null,pauza=false;"
      + "var U=function(t){this.text=String(t==null?'':t);this.lang='en-US';this.rate=1;"
      + "this.pitch=1;this.volume=1;this.voice=null;this.onend=null;this.onerror=null;this.onstart=null;};"
      + "var dalej=function(){if(pauza||biez||!kol.length)return;biez=kol.shift();biez._m3=++nr;"
      + "N.postMessage(JSON.stringify({tts:'mow',id:biez._m3,tekst:biez.text,jezyk:biez.lang||'en-US'}));};"
      + "if(N.addEventListener)N.addEventListener('message',function(e){var d;try{d=JSON.parse(e.data);}"
      + "catch(x){return;}if(!d||!d.tts||!biez||d.id!==biez._m3)return;var u=biez;biez=null;"
      + "var f=d.tts==='koniec'?u.onend:u.onerror;try{if(f)f.call(u,{type:d.tts==='koniec'?'end':'error',"
      + "utterance:u});}catch(x){}dalej();});"
      + "var S={pending:false,paused:false,speak:function(u){kol.push(u);dalej();},"
      + "cancel:function(){kol=[];biez=null;pauza=false;N.postMessage(JSON.stringify({tts:'stop'}));},"
      + "pause:function(){if(pauza)return;pauza=true;if(biez){kol.unshift(biez);biez=null;}"
      + "N.postMessage(JSON.stringify({tts:'stop'}));},resume:function(){if(!pauza)return;pauza=false;dalej();},"
      + "getVoices:function(){return [];},addEventListener:function(){},removeEventListener:function(){}};"
      + "Object.defineProperty(S,'speaking',{get:function(){return !!biez;}});"
      + "w.speechSynthesis=S;w.SpeechSynthesisUtterance=U;}"
      + "if(w.mot3rLokalnie)return;"
      + "var prosba=false;"
      + "var m={wersja:1,"
      // powiadomienie natywne tylko gdy strona nie jest widoczna; inaczej jednorazowa prośba o zgodę
      + "powiadom:function(t,b){var d=(typeof document!=='undefined'&&document)?document.visibilityState:'visible';"
      + "if(d==='visible'||!N){"
      + "if(N&&!prosba){prosba=true;N.postMessage(JSON.stringify({zgoda:'powiadomienia'}));}"
      + "return Promise.resolve({shown:false,silent:false});}"
      + "N.postMessage(JSON.stringify({t:String(t||''),b:String(b||'')}));"
      + "return Promise.resolve({shown:true,silent:false});},"
      + "ochronaEkranu:Object.freeze({stan:function(){return Promise.resolve({enabled:" + OCHRONA + ",supported:true});},"
      + "ustaw:function(){return Promise.resolve({enabled:" + OCHRONA + ",supported:true});}})};"
      + "w.mot3rLokalnie=Object.freeze(m);})();";
    // sprawdzanie aktualizacji co najwyżej co pół godziny
    private static final long CO_ILE_MS = 30L * 60 * 1000;
    /**
     * Relative file names from the manifest are resolved against this address in
     * sprawdzAktualizacje.
     */
    private static final String KANAL_APK = "https://app.example/download/wydania.json";
    /**
     * Bound to the main looper; worker-thread results and speech-engine callbacks are posted here
     * because they touch fields, dialogs and the reply proxy.
     */
    private final Handler glowny = new Handler(Looper.getMainLooper());
    /**
     * Incremented before each notification, so ids run 1, 2, 3… and every message stays a separate
     * notification; the count restarts with each activity instance.
     */
    private int numer = 0;
    /**
     * Wall-clock time when the last check started; it starts at zero, so the first onResume always
     * checks.
     */
    private long sprawdzono = 0;
    /**
     * Zero means no pause is recorded, and onResume resets it. The elapsed-realtime clock keeps
     * wall-clock changes out of the 30 s test.
     */
    private long pauzaOd = 0;        // elapsedRealtime w chwili pauzy
    private static final long POWROT_MS = 30_000;  // krótsze przerwy nie są zgłaszane stronie
    /**
     * True while the update dialog is open; it stops a second dialog and any new check.
     */
    private boolean pytanie = false;
    /**
     * DownloadManager id of the running update download, or -1 when there is none; the completion
     * receiver or a failure resets it.
     */
    private long pobieranie = -1;
    // odbiornik końca pobierania; onDestroy go wyrejestrowuje
    private BroadcastReceiver odbiornik;
    /**
     * Package already verified by hash that waits for the install permission; onResume takes it
     * and clears it once the permission is granted.
     */
    private java.io.File czekaNaZgode = null;
    // natywna synteza mowy udostępniana stronie przez most
    private android.speech.tts.TextToSpeech mowa;
    /**
     * Reply proxy of the most recent speech message; all speech results go to it, so they reach
     * whichever page last sent a tts message.
     */
    private androidx.webkit.JavaScriptReplyProxy mowaOdp;
    /**
     * -1 is final: after a failed initialisation every later 'mow' gets an immediate error and the
     * engine is never created again.
     */
    private int mowaStan = 0;               // 0 nowe, 1 w inicjalizacji, 2 gotowe, -1 błąd
    /**
     * Messages that arrive before the engine is ready; mowDalej drains them, a failed init answers
     * each with an error, and 'stop' discards them.
     */
    private final java.util.ArrayList<JSONObject> mowaKolejka =
            new java.util.ArrayList<>();

    /**
     * The bridge WebView exists only after super.onCreate, so every step that touches it comes
     * after that call, and the secure flag is the only step placed before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ochrona ekranu jeszcze przed super.onCreate, by żadna klatka nie trafiła do zrzutu
        if (OCHRONA) zabezpieczEkran();
        super.onCreate(savedInstanceState);
        // ciemne tło i wcięcia pasków systemowych
        android.view.View kontener = (android.view.View) getBridge().getWebView().getParent();
        kontener.setBackgroundColor(android.graphics.Color.BLACK);
        // Padding goes on the WebView's parent so page content stays inside the safe area.
        // Returning CONSUMED keeps the children from getting the insets and padding a second time.
        // For example, a 48 px navigation bar with a 300 px keyboard gives a bottom padding of
        // 300.
        ViewCompat.setOnApplyWindowInsetsListener(kontener, (v, wsc) -> {
            Insets s = wsc.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            // dolne wcięcie to większe z paska systemowego i klawiatury, nie ich suma
            Insets k = wsc.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(s.left, s.top, s.right, Math.max(s.bottom, k.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for the first insets pass now, so the padding is present without waiting for a
        // later window change.
        ViewCompat.requestApplyInsets(kontener);
        // Cache clearing runs before the bridge is set up, so the first page load after an app
        // update cannot come from the old cache.
        swiezyWeb(getBridge().getWebView());
        ustawMost(getBridge().getWebView());
        sprzatnijPaczki();  // stare APK po aktualizacji nie mają się mnożyć po telefonie
    }

    @Override
    public void onResume() {
        super.onResume();
        if (OCHRONA) zabezpieczEkran();
        // po dłuższej pauzie powiadom stronę zdarzeniem mot3r-powrot
        if (pauzaOd > 0 && android.os.SystemClock.elapsedRealtime() - pauzaOd >= POWROT_MS) {
            // The pauzaOd > 0 test skips the first resume after creation. For example, a pause at
            // 100 000 ms and a resume at 135 000 ms gives 35 000 ≥ 30 000, so the event fires; a
            // resume at 120 000 ms gives 20 000 and nothing fires. Script errors are swallowed so
            // the rest of resume still runs.
            try {
                getBridge().getWebView().evaluateJavascript(
                        "window.dispatchEvent(new Event('mot3r-powrot'))", null);
            } catch (Throwable ignore) {}
        }
        // Cleared so that a later resume with no pause in between does not fire the event again.
        pauzaOd = 0;
        // powrót z ustawień z nadaną zgodą na instalację — dokończ instalację tej samej,
        // już zweryfikowanej paczki
        if (czekaNaZgode != null && mozeInstalowac()) {
            // The field is cleared before installing so later resumes do not start the installer
            // again; in this round the else-branch update check is skipped.
            java.io.File co = czekaNaZgode;
            czekaNaZgode = null;
            zainstaluj(co);
        } else if (System.currentTimeMillis() - sprawdzono > CO_ILE_MS) {
            // Throttled by CO_ILE_MS measured from the start of the previous check, including
            // checks that failed.
            sprawdzAktualizacje();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read in onResume to measure how long the app was in the background.
        pauzaOd = android.os.SystemClock.elapsedRealtime();
    }

    @Override
    public void onDestroy() {
        // The speech engine holds a service connection, so it is released before the activity is
        // destroyed.
        if (mowa != null) {
            try { mowa.shutdown(); } catch (Throwable ignore) {}
        }
        // A closed activity installs nothing, so a download still running loses its receiver.
        if (odbiornik != null) {
            try { unregisterReceiver(odbiornik); } catch (Exception ignore) {}
        }
        super.onDestroy();
    }

    // FLAG_SECURE blokuje zrzuty i nagrywanie ekranu; błąd nie przerywa działania aplikacji
    private void zabezpieczEkran() {
        try {
            // Passing FLAG_SECURE as both value and mask sets only that bit and leaves the other
            // window flags unchanged; it is reapplied on every resume.
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Throwable ignore) {}
    }

    // po zmianie versionCode czyści cache WebView, by nie serwować starej kopii strony
    private void swiezyWeb(android.webkit.WebView wv) {
        // The -1 default matches no real code, so the cache is also cleared on first launch;
        // afterwards it is cleared only when the stored code differs from the installed one.
        SharedPreferences p = prefs();
        long kod = kodMoj();
        if (p.getLong("kod_webu", -1) != kod) {
            try {
                wv.clearCache(true);
            } catch (Throwable ignore) {}
            p.edit().putLong("kod_webu", kod).apply();
        }
    }

    /**
     * One preferences file holds both kod_webu and the version that got "Later" (pozniej).
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("mot3r_aktualizacje", MODE_PRIVATE);
    }

    /**
     * Returns the long version code on API 28 and above and the int versionCode below that; any
     * lookup failure gives 0.
     */
    private long kodMoj() {
        try {
            android.content.pm.PackageInfo p = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    // "1.8.20" → 10820 — porządek wersji z trzech pierwszych członów
    private static long kodWersji(String w) {
        // Characters other than digits and dots are dropped first, then each of the first three
        // parts is weighted by 100; for example "v2.3" becomes "2.3", then 2, 3, 0, which gives
        // 20300. Missing or empty parts count as 0, an empty string gives 0, and parts after the
        // third are ignored.
        String[] c = w.replaceAll("[^0-9.]", "").split("[.]");
        long k = 0;
        for (int i = 0; i < 3; i++) {
            k = k * 100 + (i < c.length && !c[i].isEmpty() ? Long.parseLong(c[i]) : 0);
        }
        return k;
    }

    /**
     * Fetches a URL with a GET and returns the body as UTF-8 text. Connect and read each time out
     * after 10 s, caching is off, and any status other than 200 disconnects and throws; callers
     * treat every exception as a silent failure.
     */
    private static String tekstZ(String adres) throws Exception {
        HttpURLConnection pol = (HttpURLConnection) new URL(adres).openConnection();
        pol.setConnectTimeout(10_000);
        pol.setReadTimeout(10_000);
        pol.setUseCaches(false);
        int kod = pol.getResponseCode();
        if (kod != 200) { pol.disconnect(); throw new Exception("spis " + kod); }
        try (InputStream in = pol.getInputStream()) {
            ByteArrayOutputStream bufor = new ByteArrayOutputStream();
            byte[] kawalek = new byte[8192];
            // Reads until read returns 0 or -1, gathering the whole body in memory.
            for (int n; (n = in.read(kawalek)) > 0; ) bufor.write(kawalek, 0, n);
            return bufor.toString("UTF-8");
        } finally {
            pol.disconnect();
        }
    }

    // kanał powiadomień, nasłuch wiadomości strony i skrypt startowy dokumentu
    private void ustawMost(android.webkit.WebView wv) {
        // Creating the channel is needed on API 26 and above before notifications on KANAL can be
        // shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel kanal = new android.app.NotificationChannel(
                    KANAL, "Messages",
                    android.app.NotificationManager.IMPORTANCE_HIGH);
            getSystemService(android.app.NotificationManager.class).createNotificationChannel(kanal);
        }
        // The listener exposes the object mot3rNatywnie only to pages from ORIGINY; the injected
        // script looks it up by that name, so the two names must match. When a feature is missing,
        // that part of the bridge is simply not installed.
        if (androidx.webkit.WebViewFeature.isFeatureSupported(
                androidx.webkit.WebViewFeature.WEB_MESSAGE_LISTENER)) {
            androidx.webkit.WebViewCompat.addWebMessageListener(wv, "mot3rNatywnie", ORIGINY,
                    (v, wiad, zrodlo, ramkaGlowna, odp) ->
                            obsluz(wiad.getData(), odp));
        }
        if (androidx.webkit.WebViewFeature.isFeatureSupported(
                androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) {
            androidx.webkit.WebViewCompat.addDocumentStartJavaScript(wv,
                    MOST_PANELU, ORIGINY);
        }
    }

    // rozdziela wiadomości strony: mowa, prośba o zgodę na powiadomienia albo samo powiadomienie
    private void obsluz(String json, androidx.webkit.JavaScriptReplyProxy odp) {
        // Malformed JSON is dropped without a reply. The order of the checks matters: tts first,
        // then zgoda, and anything else is treated as a notification.
        final JSONObject msg;
        try {
            msg = new JSONObject(json == null ? "{}" : json);
        } catch (Exception e) {
            return;
        }
        if (msg.has("tts")) {
            obsluzMowe(msg, odp);
            return;
        }
        if (msg.has("zgoda")) {
            prosOPowiadomienia();
            return;
        }
        // Only the body field b is read; the title t that the page sends is ignored and the title
        // stays fixed.
        pokaz(msg.optString("b", ""));
    }

    private void prosOPowiadomienia() {
        // Before API 33 notifications need no runtime permission, and an existing grant also
        // returns early. The result of the request is not handled here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
                androidx.core.content.ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.POST_NOTIFICATIONS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        androidx.core.app.ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 701);
    }

    private void pokaz(String tekst) {
        // Without the permission on API 33 and above the message is dropped without any signal to
        // the page.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // An empty or null body becomes a fixed text, and a long body is cut to 200 characters.
        String tresc = (tekst == null || tekst.isEmpty()) ? "You have a new message"
                : (tekst.length() > 200 ? tekst.substring(0, 200) : tekst);
        // CLEAR_TOP with SINGLE_TOP brings back the running activity instead of stacking a new
        // one. Request code 0 with UPDATE_CURRENT makes all these notifications share one
        // PendingIntent.
        android.app.PendingIntent otworz = android.app.PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT |
                android.app.PendingIntent.FLAG_IMMUTABLE);
        // The icon is looked up by name at run time; a result of 0 means the resource is missing,
        // and the app icon is used instead.
        int res = getResources().getIdentifier("mot_glyph_ic_tunnel", "drawable", getPackageName());
        NotificationCompat.Builder pow = new NotificationCompat.Builder(this, KANAL)
                .setSmallIcon(res != 0 ? res : getApplicationInfo().icon)
                .setContentTitle("mot3r").setContentText(tresc)
                .setAutoCancel(true).setContentIntent(otworz)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Each notification gets a fresh id, so new ones stack instead of replacing earlier ones.
        NotificationManagerCompat.from(this).notify(++numer, pow.build());
    }

    /**
     * Runs a small state machine on mowaStan. 'stop' empties the queue and halts the engine. 'mow'
     * is rejected when the engine has failed, spoken at once when it is ready, only queued while
     * it is starting, and starts the engine when it is new. Every call also replaces mowaOdp.
     */
    private void obsluzMowe(JSONObject msg,
            androidx.webkit.JavaScriptReplyProxy odp) {
        mowaOdp = odp;
        String akcja = msg.optString("tts");
        if ("stop".equals(akcja)) {
            mowaKolejka.clear();
            if (mowa != null) mowa.stop();
        } else if ("mow".equals(akcja)) {
            if (mowaStan == -1) {
                odpowiedzMowy("blad", msg.optInt("id"));
                return;
            }
            mowaKolejka.add(msg);
            if (mowaStan == 2) {
                mowDalej();
                return;
            }
            if (mowaStan == 1) return;
            mowaStan = 1;
            // The init callback is posted to the main thread because it changes mowaStan and the
            // queue, which this method also touches on that thread.
            mowa = new android.speech.tts.TextToSpeech(this, status -> {
                glowny.post(() -> {
                    mowaStan = status == android.speech.tts.TextToSpeech.SUCCESS
                            ? 2 : -1;
                    if (mowaStan != 2) {
                        for (JSONObject zaległa : mowaKolejka) {
                            odpowiedzMowy("blad", zaległa.optInt("id"));
                        }
                        mowaKolejka.clear();
                        return;
                    }
                    // Progress callbacks come on another thread and are posted to the main thread.
                    // A stopped utterance is reported as 'koniec', the same as a finished one.
                    mowa.setOnUtteranceProgressListener(
                            new android.speech.tts.UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        @Override public void onDone(String id) {
                            glowny.post(() ->
                                    odpowiedzMowy("koniec", liczba(id)));
                        }
                        @Override public void onError(String id) {
                            glowny.post(() ->
                                    odpowiedzMowy("blad", liczba(id)));
                        }
                        @Override public void onStop(String id, boolean przerwane) {
                            glowny.post(() ->
                                    odpowiedzMowy("koniec", liczba(id)));
                        }
                    });
                    mowDalej();
                });
            });
        }
    }

    /**
     * Each message is added with QUEUE_ADD, so it plays after the ones before it. The page's
     * numeric id is used as the utterance id, so callbacks can map back through liczba. The
     * language is set just before each speak.
     */
    private void mowDalej() {
        for (JSONObject wiadomosc : mowaKolejka) {
            try {
                mowa.setLanguage(java.util.Locale.forLanguageTag(
                        wiadomosc.optString("jezyk", "en-US")));
            } catch (Throwable ignore) {}
            mowa.speak(wiadomosc.optString("tekst"),
                    android.speech.tts.TextToSpeech.QUEUE_ADD,
                    null, String.valueOf(wiadomosc.optInt("id")));
        }
        mowaKolejka.clear();
    }

    /**
     * An id that is not a number becomes -1, which matches no page utterance because the page
     * numbers them from 1.
     */
    private static int liczba(String id) {
        try { return Integer.parseInt(id); } catch (Exception e) { return -1; }
    }

    /**
     * Sends {tts: state, id} so the page can match it against the utterance it is speaking.
     * Replies are dropped when no page has ever sent a speech message.
     */
    private void odpowiedzMowy(String stan, int id) {
        if (mowaOdp == null) return;
        try {
            mowaOdp.postMessage(new JSONObject()
                    .put("tts", stan).put("id", id).toString());
        } catch (Throwable ignore) {}
    }

    /**
     * The cursor is closed by try-with-resources; a missing row, a missing column or any exception
     * counts as not successful.
     */
    private static boolean udane(android.app.DownloadManager dm, long id) {
        try (android.database.Cursor kursor = dm.query(new android.app.DownloadManager.Query()
                .setFilterById(id))) {
            return kursor != null && kursor.moveToFirst() && kursor.getInt(kursor
                    .getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS))
                    == android.app.DownloadManager.STATUS_SUCCESSFUL;
        } catch (Throwable e) {
            return false;
        }
    }

    // w tle pobiera manifest wydań i pyta o aktualizację, gdy jest nowsze APK dla Androida
    private void sprawdzAktualizacje() {
        // sprawdzono is set before the thread starts, so a failed check also waits the full
        // interval before the next try.
        if (pytanie || pobieranie >= 0) return;
        sprawdzono = System.currentTimeMillis();
        new Thread(() -> {
            try {
                // Android entries not marked brak are compared by kod, or by the code from
                // kodWersji when kod is absent. The strict > keeps the first of equal entries. For
                // example, kod 10820 against "1.9.0" with no kod gives 10900, so the second entry
                // wins.
                JSONObject spis = new JSONObject(tekstZ(KANAL_APK));
                JSONArray pozycje = spis.optJSONArray("pozycje");
                JSONObject wybrane = null;
                long wybrany = 0;
                for (int i = 0; pozycje != null && i < pozycje.length(); i++) {
                    JSONObject w = pozycje.optJSONObject(i);
                    if (w == null || !"android".equals(w.optString("system"))
                            || w.optBoolean("brak", false)) continue;
                    long k = w.optLong("kod", kodWersji(w.optString("wersja")));
                    if (k > wybrany) {
                        wybrany = k;
                        wybrane = w;
                    }
                }
                if (wybrane == null) return;
                String wers = wybrane.optString("wersja");
                String plik = wybrane.optString("plik");
                String sha = wybrane.optString("sha256");
                // The chosen entry must name an .apk, carry a 64-character hex SHA-256 and have a
                // code above the installed one; if any of these fails, nothing is offered.
                if (!plik.endsWith(".apk") || sha.length() != 64 || wybrany <= kodMoj()) return;
                // "Later" is stored for one version string only, so a newer release asks again.
                if (wers.equals(prefs().getString("pozniej", ""))) return;  // powiedziane "nie teraz"
                // A relative file name is resolved against the manifest address, so a bare name
                // points into the manifest's directory.
                String adres = new URL(new URL(KANAL_APK), plik).toString();
                // The dialog has to be built on the main thread, so the result is posted there.
                glowny.post(() -> zapytaj(wers, adres, sha));
            } catch (Throwable ignore) {
                // brak sieci i inne awarie — po cichu, kolejna próba przy wznowieniu po CO_ILE_MS
            }
        }).start();
    }

    private void zapytaj(String wers, String adres, String sha) {
        // isFinishing keeps a late worker result from opening a dialog on an activity that is
        // closing.
        if (pytanie || isFinishing()) return;
        pytanie = true;
        new android.app.AlertDialog.Builder(this)
                .setTitle("mot3r " + wers)
                .setMessage("A new version of the mot3r app is ready. Update now?"
                        + " mot3r downloads it, then Android asks you to confirm the install.")
                .setPositiveButton("Update", (d, i) -> { pytanie = false; pobierz(wers, adres, sha); })
                .setNegativeButton("Later", (d, i) -> {
                    // Every way the dialog can close resets pytanie, so the next resume can check
                    // again.
                    pytanie = false;
                    prefs().edit().putString("pozniej", wers).apply();
                })
                .setOnCancelListener(d -> pytanie = false)
                .show();
    }

    // usuwa pozostałe paczki APK z katalogu pobrań aplikacji
    private void sprzatnijPaczki() {
        // getExternalFilesDir can return null; the exception that follows is swallowed and cleanup
        // is skipped.
        try {
            java.io.File[] stare = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
            if (stare == null) return;
            for (java.io.File f : stare) {
                if (f.getName().endsWith(".apk")) f.delete();
            }
        } catch (Throwable ignore) {}
    }

    private void pobierz(String wers, String adres, String sha) {
        try {
            // The file name keeps only the version's digits and dots, so "v1.9.0" becomes
            // mot3r-1.9.0.apk.
            String paczka = "mot3r-" + wers.replaceAll("[^0-9.]", "") + ".apk";
            File cel = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), paczka);
            if (cel.exists()) cel.delete();   // usuń poprzednią paczkę o tej samej nazwie
            DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request rq = new DownloadManager.Request(Uri.parse(adres))
                    .setTitle("mot3r " + wers)
                    .setDescription("Downloading the mot3r update")
                    .setMimeType("application/vnd.android.package-archive")
                    // powiadomienie z postępem tylko w trakcie pobierania
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, paczka);
            // The id is captured for the receiver, and pobieranie blocks new checks until the
            // download ends.
            long id = pobieranie = mgr.enqueue(rq);
            Toast.makeText(this, "Downloading mot3r " + wers, Toast.LENGTH_SHORT).show();
            // Completion broadcasts arrive for every download, so the receiver filters by id,
            // unregisters itself after its own download and then decides between install and
            // cleanup.
            odbiornik = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    try { unregisterReceiver(this); } catch (Exception ignore) {}
                    pobieranie = -1;
                    // instalacja tylko gdy pobrane bajty zgadzają się z sumą SHA-256 z manifestu
                    if (udane(mgr, id) && shaZgodne(cel, sha)) zainstaluj(cel);
                    else { cel.delete(); zawiodlo(); }   // nieudana paczka nie zostaje na dysku
                }
            };
            IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 an export flag is passed at registration; the completion broadcast is
            // sent by the system download service, which runs outside this app.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                registerReceiver(odbiornik, f, RECEIVER_EXPORTED);
            else registerReceiver(odbiornik, f);
        } catch (Throwable e) {
            // Any failure while enqueueing leaves no download in progress, so the next check is
            // not blocked.
            pobieranie = -1;
            zawiodlo();
        }
    }

    // bez zgody na instalowanie nieznanych aplikacji kieruje do ustawień i czeka na powrót
    private void zainstaluj(File paczka) {
        // Without the permission the package is parked in czekaNaZgode and the settings screen for
        // this package is opened; onResume finishes the install once the user comes back with the
        // permission granted.
        if (!mozeInstalowac()) {
            czekaNaZgode = paczka;
            Toast.makeText(this, "Allow mot3r to install updates, then go back",
                    Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Throwable e) {
                // If the settings screen cannot be opened, the parked package is dropped and
                // onResume will not retry it.
                czekaNaZgode = null;
            }
            return;
        }
        try {
            // The authority is the package name plus ".fileprovider", so it must match a provider
            // declared with that authority. The read grant lets the system installer open the
            // file.
            Uri uri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", paczka);
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Throwable e) {
            zawiodlo();
        }
    }

    private boolean mozeInstalowac() {
        // Before API 26 the install permission is not granted per app, so this always returns true
        // there.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return true;
        return getPackageManager().canRequestPackageInstalls();
    }

    // porównuje sumę SHA-256 pliku z oczekiwaną (szesnastkowo, bez rozróżniania wielkości liter)
    private static boolean shaZgodne(java.io.File cel, String oczekiwana) {
        // Hashes the file in 64 KiB blocks and prints each byte as two lowercase hex digits, so 32
        // bytes give the 64 characters that sprawdzAktualizacje requires. A missing or unreadable
        // file returns false.
        try (InputStream in = new java.io.FileInputStream(cel)) {
            java.security.MessageDigest skrot = java.security.MessageDigest.getInstance("SHA-256");
            byte[] kawalek = new byte[65536];
            for (int n; (n = in.read(kawalek)) > 0; ) skrot.update(kawalek, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : skrot.digest()) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(oczekiwana);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Shown after a failed enqueue, a failed download or hash check, or a failed installer launch;
     * the next try comes on a later resume once CO_ILE_MS has passed.
     */
    private void zawiodlo() {
        Toast.makeText(this, "The mot3r update could not be downloaded."
                + " The app will try again later.", Toast.LENGTH_LONG).show();
    }
}
