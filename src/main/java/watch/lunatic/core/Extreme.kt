package watch.lunatic.core

/** A predicted high or low tide. */
data class Extreme(val timeMs: Long, val level: Double, val high: Boolean)
