@file:JvmName("LunaticStateKt")

package watch.lunatic

import android.content.SharedPreferences

/**
 * Reads the raw bits written by putDouble, and returns null only when the key is absent.
 */
fun SharedPreferences.double_(key: String): Double? =
  if (contains(key)) java.lang.Double.longBitsToDouble(getLong(key, 0L)) else null

fun SharedPreferences.Editor.putDouble(key: String, v: Double): SharedPreferences.Editor =
  putLong(key, java.lang.Double.doubleToRawLongBits(v))
