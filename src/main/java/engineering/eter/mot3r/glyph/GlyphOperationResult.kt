/*
 * Reports whether the SDK was usable and whether the operation applied.
 */
package engineering.eter.mot3r.glyph

data class GlyphOperationResult(
    val supported: Boolean,
    val applied: Boolean,
)
