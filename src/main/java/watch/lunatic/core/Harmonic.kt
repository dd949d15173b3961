package watch.lunatic.core

/** One harmonic constituent (amplitude + epoch phase). */
data class Harmonic(val name: String, val amplitude: Double, val phase: Double)
