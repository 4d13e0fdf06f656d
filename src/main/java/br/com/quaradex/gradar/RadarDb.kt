/*
 * Stores radar points in a list, in a grid of 0.02-degree cells for nearby lookups, and in a lazy
 * index by string key. Instances come from parse, which reads CSV lines, or from merged, which
 * combines sources, applies edits by key and numbers ids by list position.
 */
package br.com.quaradex.gradar

import java.io.BufferedReader
import java.util.Locale

/** Banco de radares com índice espacial em grid. */
class RadarDb(val radars: List<Radar>) {

    /**
     * In degrees; near reaches one cell outward, so it finds every point within one cell on each
     * axis of the query.
     */
    private val cell = 0.02 // ~2 km
    private val grid = HashMap<Long, MutableList<Radar>>()
    /** Índice chave→Radar sob demanda. */
    private val keyIndex: HashMap<String, Radar> by lazy {
        HashMap<String, Radar>(radars.size * 2).also { m ->
            radars.forEach { val k = it.okey; if (k != null) m[k] = it }
        }
    }

    init {
        for (r in radars) {
            val key = key(cellOf(r.lat), cellOf(r.lon))
            grid.getOrPut(key) { ArrayList() }.add(r)
        }
    }

    val size get() = radars.size

    /**
     * floor keeps negatives right: -0.01 / 0.02 = -0.5 goes to cell -1, where toInt alone would
     * give 0.
     */
    private fun cellOf(v: Double): Int = Math.floor(v / cell).toInt()
    /**
     * Row goes in the high 32 bits and column in the low 32; the mask keeps a negative column's
     * sign bits off the row. a = 1, b = -1 gives 0x1FFFFFFFF.
     */
    private fun key(a: Int, b: Int): Long = (a.toLong() shl 32) xor (b.toLong() and 0xffffffffL)

    /** Chave da célula do grid que contém o ponto. */
    fun cellKey(lat: Double, lon: Double): Long = key(cellOf(lat), cellOf(lon))

    /** Radares nas 9 células ao redor. */
    fun near(lat: Double, lon: Double): List<Radar> {
        val cy = cellOf(lat); val cx = cellOf(lon)
        val out = ArrayList<Radar>()
        // Returns unsorted candidates from the 3x3 block; distances are not checked here.
        for (dy in -1..1) for (dx in -1..1) grid[key(cy + dy, cx + dx)]?.let { out.addAll(it) }
        return out
    }

    fun byId(id: Int): Radar? = radars.getOrNull(id)

    /** Ponto pela chave estável ("lat5,lon5"). */
    fun byKey(k: String): Radar? = keyIndex[k]

    /**
     * Locale.US forces a dot as the decimal separator; points that are equal after rounding to
     * five decimals share one key.
     */
    companion object {
        /** Chave estável de um ponto (5 casas ≈ 1 m). */
        fun key(lat: Double, lon: Double): String = "%.5f,%.5f".format(Locale.US, lat, lon)

        /**
         * Junta o banco base, os pontos oficiais e os extras do usuário, aplicando as edições
         * (mover/apagar). Edições usam a chave estável do ponto, então um banco base novo não
         * reverte a edição sozinho.
         */
        fun merged(base: RadarDb?, extra: List<Radar>, official: List<Radar> = emptyList(), edits: Map<String, RadarEdit> = emptyMap()): RadarDb {
            val list = ArrayList<Radar>((base?.size ?: 0) + extra.size + official.size)
            // Keyed by the point's original position, so an edit that moved a point still matches
            // it on later merges; an edit with del true drops the point.
            fun addBase(it: Radar, src: Int) {
                val k = key(it.lat, it.lon)
                val e = edits[k]
                when {
                    e == null -> list.add(Radar(list.size, it.lat, it.lon, it.type, it.limit, false, src, false, k))
                    !e.del -> list.add(Radar(list.size, e.lat, e.lon, e.type, e.limit, false, src, true, k))
                    // apagado → omite
                }
            }
            // Order fixes the ids: base (src 0), then official (src 1), then user extras (src 2),
            // which are never checked against edits.
            base?.radars?.forEach { addBase(it, 0) }
            official.forEach { addBase(it, 1) }
            extra.forEach { list.add(Radar(list.size, it.lat, it.lon, it.type, it.limit, user = true, src = 2, okey = key(it.lat, it.lon))) }
            return RadarDb(list)
        }

        /** Parse do formato CSV: `long,lat,descrição` com velocidade opcional após o último `@`. */
        fun parse(reader: BufferedReader): RadarDb {
            val list = ArrayList<Radar>(20000)
            reader.forEachLine { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@forEachLine
                // Only the first two commas split fields, so descriptions may hold commas;
                // malformed or out-of-range lines are skipped without notice.
                val p1 = line.indexOf(',')
                val p2 = if (p1 >= 0) line.indexOf(',', p1 + 1) else -1
                if (p1 < 0 || p2 < 0) return@forEachLine
                val lon = line.substring(0, p1).toDoubleOrNull() ?: return@forEachLine
                val lat = line.substring(p1 + 1, p2).toDoubleOrNull() ?: return@forEachLine
                if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@forEachLine
                val desc = line.substring(p2 + 1)
                var limit = 0
                var namePart = desc
                val at = desc.lastIndexOf('@')
                if (at >= 0) {
                    limit = desc.substring(at + 1).trim().toIntOrNull() ?: 0
                    namePart = desc.substring(0, at)
                }
                // Text after the last @ is the limit (0 if unreadable), and the name stops at the
                // first " - ": "Radar Fixo - Av X@60" gives "Radar Fixo" with limit 60.
                val dash = namePart.indexOf(" - ")
                if (dash >= 0) namePart = namePart.substring(0, dash)
                list.add(Radar(list.size, lat, lon, RadarType.fromCsv(namePart), limit))
            }
            return RadarDb(list)
        }
    }
}
