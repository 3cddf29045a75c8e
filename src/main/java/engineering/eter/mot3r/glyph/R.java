package engineering.eter.mot3r.glyph;

public final class R {
    private R() {}

    public static final class drawable {

        public static int mot_glyph_ic_tunnel;

        static {
            mot_glyph_ic_tunnel = 0x7f070063;
        }
    }
}
