/*
 * Stand-in for the Glyph Matrix SDK of Nothing phones (com.nothing.ketchum), a device's SDK that no
 * registry serves: only what the app's GlyphMatrixBridge reaches by reflection. The matrix service
 * connects on the main thread after connectionDelayMs; the frame that an app sets is kept, so a run
 * can read what the matrix shows.
 */
package com.nothing.ketchum;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GlyphMatrixManager {
    /** How long the matrix service takes to connect; a run sets it to try a slow service. */
    public static long connectionDelayMs = 0;

    private static GlyphMatrixManager instance;

    private final Context context;
    private Callback callback;
    private String device;
    private int[] frame;

    public interface Callback {
        void onServiceConnected(ComponentName name);

        void onServiceDisconnected(ComponentName name);
    }

    private GlyphMatrixManager(Context context) {
        this.context = context;
    }

    public static synchronized GlyphMatrixManager getInstance(Context context) {
        if (instance == null || instance.context != context) instance = new GlyphMatrixManager(context);
        return instance;
    }

    public void init(Callback callback) {
        this.callback = callback;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (this.callback == callback) {
                callback.onServiceConnected(new ComponentName("com.nothing.thirdparty", "GlyphMatrixService"));
            }
        }, connectionDelayMs);
    }

    public void unInit() {
        callback = null;
        device = null;
        frame = null;
    }

    public boolean register(String device) {
        if (callback == null) return false;
        this.device = device;
        return true;
    }

    public void setAppMatrixFrame(int[] frame) {
        if (device == null) throw new IllegalStateException("not registered");
        this.frame = frame.clone();
    }

    public void closeAppMatrix() {
        frame = null;
    }

    /** What the matrix shows: the app's frame, or null when it shows none. */
    public int[] shown() {
        return frame == null ? null : frame.clone();
    }

    /** Whether an app holds a session with the matrix service, from init until unInit. */
    public boolean inSession() {
        return callback != null;
    }
}
