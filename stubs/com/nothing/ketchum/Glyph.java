/*
 * Stand-in for the Glyph Matrix SDK of Nothing phones (com.nothing.ketchum), a device's SDK that no
 * registry serves: only what the app's GlyphMatrixBridge reaches by reflection.
 */
package com.nothing.ketchum;

public final class Glyph {
    /** The device id that a session registers for the phone with the 25 x 25 matrix. */
    public static final String DEVICE_23112 = "23112";

    private Glyph() {}
}
