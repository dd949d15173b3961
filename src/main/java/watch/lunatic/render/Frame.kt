/*
 * Immutable inputs for one rendered frame, compared by value.
 */
package watch.lunatic.render

import java.time.LocalDate
import watch.lunatic.core.SolarDay

/**
 * hand and moon default to true when callers omit them.
 */
data class Frame(
    val day: SolarDay,
    val hours: Double,
    val moonPhase: Double,
    val southern: Boolean,
    val starSeed: Long,
    val ambient: Boolean,
    val date: LocalDate,
    val hand: Boolean = true,
    val moon: Boolean = true,
)
