package watch.lunatic

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import watch.lunatic.core.DialMath
import watch.lunatic.core.Moon
import watch.lunatic.core.SolarDay
import watch.lunatic.core.Sun
import watch.lunatic.core.TideModels
import watch.lunatic.core.Tides
import watch.lunatic.core.TzLocations
import watch.lunatic.render.Frame
import watch.lunatic.render.InfoPanel

/** Everything between the bytes in `assets/` and a `Frame` on the
 *  screen: place resolution, the sun for the day, and the tides.
 *  The day's sun is cached by what it depends on. */
class LunaticState(context: Context) {
  private val ctx = context.applicationContext
  val prefs: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * This is null when the asset cannot be read, and place then skips the timezone guess.
   */
  private val tz by lazy {
    runCatching {
      ctx.assets.open("tz-locations.js").bufferedReader().readText().let(::TzLocations)
    }.onFailure { Log.w(TAG, "tz-locations.js unreadable", it) }.getOrNull()
  }

  /** Lazy: the tide assets are read on first use, not at construction. */
  private val tides by lazy {
    val models = TideModels(
      ctx.assets.open("tide-constituents.json").bufferedReader().readText())
    val fetch: (String) -> String? = { name ->
      runCatching { ctx.assets.open("tides/$name.json").bufferedReader().readText() }.getOrNull()
    }
    Tides(models, fetch)
  }

  /** Tide computations happen here, never on the render path. Results
   *  are picked up by later calls to `tide()`. */
  private val tideWorker = Executors.newSingleThreadExecutor()
  @Volatile private var tidePending: String? = null
  @Volatile private var tideKey: String? = null
  @Volatile private var tide: Tide? = null

  /** Called on the tide worker thread when a new tide lands. */
  @Volatile
  var onTide: (() -> Unit)? = null

  data class Place(val lat: Double, val lng: Double, val source: String)

  /** Station nearest the place, its two zone-days, and the window
   *  around them. Any part may be null. */
  data class Tide(val gauge: Tides.Gauge?, val today: Tides.Day?,
                  val tomorrow: Tides.Day?, val window: Tides.Window?)

  /** Cached by place, civil day and zone — what the sun is a function of. */
  private var dayKey: String? = null
  private var day: SolarDay? = null

  /** Where "here" is, best source first: debug override, stored device
   *  fix, timezone guess, then the default. */
  fun place(zoneId: String): Place {
    // A coordinate counts only with its pair, so a lone latitude falls through to the next source.
    prefs.getDouble("dbg_lat")?.let { la ->
      prefs.getDouble("dbg_lng")?.let { return Place(la, it, "debug") }
    }
    prefs.getDouble("fix_lat")?.let { la ->
      prefs.getDouble("fix_lng")?.let { return Place(la, it, "device") }
    }
    tz?.guess(zoneId)?.let { return Place(it.lat, it.lng, it.how) }
    return Place(DEFAULT_LAT, DEFAULT_LNG, "default")
  }

  fun frame(now: ZonedDateTime, ambient: Boolean): Frame {
    val zoneId = now.zone.id
    val place = place(zoneId)
    val d = prefs.getString("dbg_date", null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val today = d ?: now.toLocalDate()
    val key = "${place.lat},${place.lng},$today,$zoneId"
    // dayKey starts null and key never is, so day is set before its use below.
    if (key != dayKey) {
      day = Sun.day(place.lat, place.lng, today, now.zone)
      dayKey = key
    }
    // NaN marks that no debug time is set.
    val t = prefs.getFloat("dbg_time", Float.NaN)
    val hours = if (!t.isNaN()) t.toDouble() else DialMath.hoursOf(now)
    // a debug date takes the moon phase at its local noon
    val at = if (d != null) today.atTime(12, 0).atZone(now.zone).toInstant() else now.toInstant()
    val dbgAmb = ambient || prefs.getBoolean("dbg_ambient", false)
    return Frame(day!!, hours, Moon.phase(at.toEpochMilli()), place.lat < 0.0, today.toEpochDay(), dbgAmb, today)
  }

  fun info(f: Frame, zone: ZoneId): InfoPanel.Info {
    val place = place(zone.id)
    return InfoPanel.Info(f, zone, place.lat, place.lng, place.source, tide(place, f.date, zone))
  }

  /** The tide for the place and zone-day. Computed once per key on the
   *  worker; returns null until the result is in. */
  fun tide(p: Place, date: LocalDate, zone: ZoneId): Tide? {
    // Coordinates are rounded to three decimals, so places differing by under about 0.0005° share
    // one key and one computation.
    val key = "%.3f,%.3f,%s,%s".format(p.lat, p.lng, date, zone.id)
    if (key == tideKey) return tide
    // A key already queued is not queued again, and a new key replaces the pending one.
    if (key != tidePending) {
      tidePending = key
      tideWorker.execute {
        runCatching {
          val g = tides.nearestGauge(p.lat, p.lng)
          val midnight = Tides.zoneMidnight(date, zone)
          // The window runs from 12 h before midnight to 36 h after, which is 48 h covering both
          // zone-days with half a day of margin on each side.
          Tide(g,
               g?.let { tides.day(it, date, zone) },
               g?.let { tides.day(it, date.plusDays(1), zone) },
               g?.let { tides.window(it, midnight - 12 * HOUR_MS, midnight + 36 * HOUR_MS) })
        }.onFailure { Log.w(TAG, "tide failed", it) }.getOrNull()?.let {
          // A result whose key was superseded while it ran is dropped, so an earlier request
          // finishing late cannot overwrite a newer one.
          if (tidePending == key) { tide = it; tideKey = key; onTide?.invoke() }
        }
      }
    }
    // This is also null while a new key is pending, even when an older tide is cached.
    return null
  }

  fun hasLocationPermission(): Boolean =
    ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  /** Stores the newest last-known fix, then asks for a current one.
   *  Prefers the fused provider when present, else network when
   *  enabled, else gps. */
  fun refreshFix(maxAgeMs: Long = 3 * HOUR_MS) {
    if (!hasLocationPermission()) return
    // Skip while the stored fix is younger than maxAgeMs.
    if (System.currentTimeMillis() - prefs.getLong("fix_at", 0L) < maxAgeMs) return
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return
    try {
      // Stores the newest last-known location across all enabled providers.
      lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let(::store)
      val provider = when {
        "fused" in lm.allProviders -> "fused"
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> "network"
        else -> "gps"
      }
      lm.getCurrentLocation(provider, null, ctx.mainExecutor) { it?.let(::store) }
    } catch (e: SecurityException) {
      Log.w(TAG, "location refused", e)
    } catch (e: IllegalArgumentException) {
      Log.w(TAG, "no usable location provider", e)
    }
  }

  private fun store(l: Location) {
    // Only strictly newer fixes replace the stored one, since the last-known and current fixes may
    // arrive in either order.
    if (l.time <= prefs.getLong("fix_at", 0L)) return
    prefs.edit().putDouble("fix_lat", l.latitude).putDouble("fix_lng", l.longitude)
      .putLong("fix_at", l.time).apply()
    Log.i(TAG, "fix %.3f, %.3f (%s)".format(l.latitude, l.longitude, l.provider))
  }

  companion object {
    const val DEFAULT_LAT = 50.722032
    const val DEFAULT_LNG = -1.814604
    const val PREFS = "lunatic"
    const val HOUR_MS = 3_600_000L
    const val TAG = "Lunatic"
  }
}

/**
 * Reads the raw bits written by putDouble, and returns null only when the key is absent.
 */
fun SharedPreferences.getDouble(key: String): Double? =
  if (contains(key)) java.lang.Double.longBitsToDouble(getLong(key, 0L)) else null

fun SharedPreferences.Editor.putDouble(key: String, v: Double): SharedPreferences.Editor =
  putLong(key, java.lang.Double.doubleToRawLongBits(v))
