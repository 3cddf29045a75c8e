/*
 * Carries the post outcome and both promotion check results back to the plugin.
 */
package engineering.eter.mot3r.glyph

data class LiveUpdatePostResult(
    val posted: Boolean,
    val promotedEligible: Boolean,
    val promotedAllowed: Boolean,
)
