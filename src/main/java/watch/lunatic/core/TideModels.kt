/*
 * Parses a JSON list of constituents into Model objects, indexed by name and by each alias, then
 * links compound models to their members in a second pass. A model with coefficients computes its
 * value as a dot product over seven Astro terms. A model without coefficients sums its members'
 * values, each scaled by its weight. For corrections, fundamental models ask Iho directly; the
 * others combine their members' corrections, adding weighted u values and multiplying f values.
 */
package watch.lunatic.core

import kotlin.math.abs
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

class TideModels(json: String) {
    class Model(
        val name: String,
        val speed: Double,
        val coefficients: DoubleArray?,   // null = compound
        val fundamental: Boolean,
    ) {
        /**
         * Set only while the constructor parses the JSON, so after construction it is read-only
         * from outside the module.
         */
        var members: List<Pair<Model, Double>> = emptyList()
            internal set

        /**
         * Needs at least seven coefficients, one for each term below; a shorter array throws an
         * index error.
         */
        fun value(a: Astro): Double {
            coefficients?.let { c ->
                val v = doubleArrayOf(
                    a.tPlusHMinusS, a.s, a.h, a.p, -a.N, a.pp, 90.0,
                )
                var s = 0.0
                for (i in v.indices) s += c[i] * v[i]
                return s
            }
            var s = 0.0
            for ((m, w) in members) s += w * m.value(a)
            return s
        }

        fun correction(a: Astro): Corr {
            if (fundamental) return Iho.correction(name, a)
            var f = 1.0
            var u = 0.0
            for ((m, w) in members) {
                val c = m.correction(a)
                u += w * c.u
                // The weight's magnitude becomes an exponent, so a member with weight 2 and f =
                // 1.1 multiplies f by 1.21, and weight -1 multiplies by f itself.
                f *= c.f.pow(abs(w))
            }
            return Corr(f, u)
        }
    }

    private val byName = HashMap<String, Model>()

    init {
        val root = JSONObject(json)
        val arr = root.getJSONArray("constituents")
        val pending = ArrayList<Pair<Model, JSONArray>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val coeffs = if (o.isNull("coefficients")) null else {
                val ca = o.getJSONArray("coefficients")
                DoubleArray(ca.length()) { ca.getDouble(it) }
            }
            val m = Model(
                name = o.getString("name"),
                speed = o.getDouble("speed"),
                coefficients = coeffs,
                fundamental = o.getBoolean("fundamental"),
            )
            // A later constituent or alias with the same key replaces the earlier entry.
            byName[m.name] = m
            val aliases = o.getJSONArray("aliases")
            for (j in 0 until aliases.length()) byName[aliases.getString(j)] = m
            pending += m to o.getJSONArray("members")
        }
        // Members are resolved only after every model is registered, so a member may name a
        // constituent listed later; an unknown name makes getValue throw.
        for ((m, members) in pending) {
            m.members = List(members.length()) { j ->
                val pair = members.getJSONArray(j)
                byName.getValue(pair.getString(0)) to pair.getDouble(1)
            }
        }
    }

    fun get(name: String): Model? = byName[name]
}
