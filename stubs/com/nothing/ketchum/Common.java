/*
 * Stand-in for the Glyph Matrix SDK of Nothing phones (com.nothing.ketchum), a device's SDK that no
 * registry serves: only what the app's GlyphMatrixBridge reaches by reflection.
 */
package com.nothing.ketchum;

public final class Common {
    private Common() {}

    /** The edge of this phone's square matrix. */
    public static int getDeviceMatrixLength() {
        return 25;
    }
}
