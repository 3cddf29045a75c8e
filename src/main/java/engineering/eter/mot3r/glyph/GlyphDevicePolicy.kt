/*
 * Accepts a device only when the SDK is present, manufacturer or brand matches, and the matrix
 * edge equals MATRIX_EDGE.
 */
package engineering.eter.mot3r.glyph

internal object GlyphDevicePolicy {
    fun supports(
        manufacturer: String?,
        brand: String?,
        matrixLength: Int,
        sdkPresent: Boolean,
    ): Boolean = sdkPresent &&
        listOf(manufacturer, brand).any { it.isNothingName() } &&
        matrixLength == GlyphPixels.MATRIX_EDGE

    /**
     * A null name gives false; surrounding spaces and letter case are ignored.
     */
    private fun String?.isNothingName(): Boolean =
        this?.trim()?.equals("nothing", ignoreCase = true) == true
}
