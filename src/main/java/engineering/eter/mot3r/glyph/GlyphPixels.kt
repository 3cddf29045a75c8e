/*
 * Turns a list of exactly MATRIX_SIZE numbers into a frame for the matrix. A null list, a wrong
 * size, a non-number, a fraction, a NaN or infinity, or a value outside 32 bits throws
 * IllegalArgumentException that names the index.
 */
package engineering.eter.mot3r.glyph

import kotlin.math.floor

object GlyphPixels {
    const val MATRIX_EDGE = 25
    const val MATRIX_SIZE = MATRIX_EDGE * MATRIX_EDGE

    fun parse(values: List<*>?): IntArray {
        require(values?.size == MATRIX_SIZE) {
            "pikseleInt must contain exactly $MATRIX_SIZE numbers"
        }

        return IntArray(MATRIX_SIZE) { index ->
            when (val value = values[index]) {
                is Number -> value.toDouble()
                else -> throw IllegalArgumentException("pikseleInt[$index] must be a number")
            }.also { number ->
                require(number.isFinite() && floor(number) == number) {
                    "pikseleInt[$index] must be an integer"
                }
                // Both signed and unsigned 32-bit values are accepted; toLong().toInt() keeps the
                // low 32 bits, so 4294967295 becomes -1.
                require(number >= Int.MIN_VALUE && number <= UNSIGNED_INT_MAX) {
                    "pikseleInt[$index] is outside the 32-bit range"
                }
            }.toLong().toInt()
        }
    }

    private const val UNSIGNED_INT_MAX = 4_294_967_295L
}
