/*
 * Three possible outcomes of a stability check: stable, unstable, or not enough frames yet.
 */
package me.didit.sdk.core.ml

/** Result of stability check */
sealed class StabilityResult {
    data class Stable(val maxDiff: Float) : StabilityResult()
    data class Unstable(val maxDiff: Float) : StabilityResult()
    data class NeedMoreFrames(val current: Int, val required: Int) : StabilityResult()
}
