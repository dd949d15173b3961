package watch.lunatic.core

/**
 * Rough lat/lng for a tz zone id, pulled from the generated tz-locations.js
 * table. Zone entries come before TZ_REGION_LOCATIONS, region entries after it.
 */
class TzLocations(jsSource: String) {
    /**
     * Entries found before the first TZ_REGION_LOCATIONS, keyed by full zone id such as
     * 'Area/Location'.
     */
    private val zones: Map<String, DoubleArray>
    /**
     * Entries from TZ_REGION_LOCATIONS onward, looked up by the part of a zone id before the first
     * slash.
     */
    private val regions: Map<String, DoubleArray>

    init {
        val i = jsSource.indexOf("TZ_REGION_LOCATIONS")
        // A table name at index 0 also fails, since no zone entries could precede it.
        require(i > 0) { "tz-locations.js: no TZ_REGION_LOCATIONS table" }
        zones = ENTRY.findAll(jsSource.substring(0, i))
            .associate { it.groupValues[1] to doubleArrayOf(it.groupValues[2].toDouble(), it.groupValues[3].toDouble()) }
        regions = ENTRY.findAll(jsSource.substring(i))
            .associate { it.groupValues[1] to doubleArrayOf(it.groupValues[2].toDouble(), it.groupValues[3].toDouble()) }
    }

    data class Guess(val lat: Double, val lng: Double, val how: String)

    fun guess(zoneId: String?): Guess? {
        if (zoneId.isNullOrEmpty()) return null
        zones[zoneId]?.let { return Guess(it[0], it[1], "zone") }
        // An id with no slash is tried whole as a region key.
        regions[zoneId.substringBefore('/')]?.let { return Guess(it[0], it[1], "region") }
        return null
    }

    /**
     * Counts zone entries only.
     */
    val size get() = zones.size

    private companion object {
        // 'Area/Location' : [lat, lng]
        val ENTRY = Regex("""'([^']+)'\s*:\s*\[\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*]""")
    }
}
