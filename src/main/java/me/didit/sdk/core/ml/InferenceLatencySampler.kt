package me.didit.sdk.core.ml

import kotlin.math.ceil

/**
 * Collects a detector's inference times (recorded on the detector's thread) and summarises them
 * once per session.
 */
internal class InferenceLatencySampler {
    class Summary(val p50Ms: Float, val p95Ms: Float, val samples: Int)

    private val latencies = ArrayList<Float>()

    @Synchronized
    fun reset() = latencies.clear()

    /** Keeps the first [MAX_SAMPLES] of a session. */
    @Synchronized
    fun record(latencyMs: Float) {
        if (latencies.size < MAX_SAMPLES) latencies.add(latencyMs)
    }

    /** The median and 95th percentile (nearest rank) of what was recorded, which is then cleared; null when nothing was. */
    @Synchronized
    fun drain(): Summary? {
        if (latencies.isEmpty()) return null
        val sorted = latencies.sorted()
        latencies.clear()
        fun percentile(p: Double) = sorted[(ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]
        return Summary(percentile(0.50), percentile(0.95), sorted.size)
    }

    private companion object {
        const val MAX_SAMPLES = 1_000
    }
}
