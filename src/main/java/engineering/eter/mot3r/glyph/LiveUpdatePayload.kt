/*
 * Validates raw title, progress and tunnel values and turns them into an immutable payload. The
 * private constructor makes create the only way to build one. Rejected input throws
 * IllegalArgumentException carrying the listed messages.
 */
package engineering.eter.mot3r.glyph

import kotlin.math.abs
import kotlin.math.floor

class LiveUpdatePayload private constructor(
    val title: String,
    val progress: Int,
    val tunnel: String,
) {
    companion object {
        private const val MAX_TEXT_LENGTH = 160

        fun create(
            title: String?,
            progress: Number?,
            tunnel: String?,
        ): LiveUpdatePayload {
            // Null and whitespace-only titles both end up empty and are rejected. A valid title
            // over 160 characters is cut to 160 rather than refused, unlike the tunnel.
            val normalizedTitle = title?.trim().orEmpty()
            val normalizedTunnel = normalizeTunnel(tunnel)
            val numericProgress = progress?.toDouble()

            require(normalizedTitle.isNotEmpty()) { "tytul is required" }
            // Accepts whole numbers 0 to 100 of any Number type: 42.0 passes, 42.5 fails the floor
            // check, and NaN or infinity fails the MAX_VALUE bound.
            require(
                numericProgress != null &&
                    abs(numericProgress) <= Double.MAX_VALUE &&
                    floor(numericProgress) == numericProgress &&
                    numericProgress in 0.0..100.0
            ) { "postep must be an integer from 0 to 100" }

            return LiveUpdatePayload(
                title = normalizedTitle.take(MAX_TEXT_LENGTH),
                progress = numericProgress.toInt(),
                tunnel = normalizedTunnel,
            )
        }

        /**
         * Also used by the stop path, so start, update and stop trim the tunnel the same way and
         * address the same notification tag.
         */
        fun normalizeTunnel(tunnel: String?): String {
            val normalized = tunnel?.trim().orEmpty()
            require(normalized.isNotEmpty()) { "tunel is required" }
            require(normalized.length <= MAX_TEXT_LENGTH) { "tunel must not exceed $MAX_TEXT_LENGTH characters" }
            return normalized
        }
    }
}
