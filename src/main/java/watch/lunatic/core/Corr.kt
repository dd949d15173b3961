package watch.lunatic.core

/** Per-fundamental (f, u) correction derived from the node factor. */
data class Corr(val f: Double, val u: Double)
