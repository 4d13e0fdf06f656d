/*
 * Formats one radar with its distance in metres as a bullet line for the live alert list.
 */
package br.com.quaradex.gradar

import java.util.Locale

// Monta a linha de alerta: tipo, limite (se houver) e distância.
class LiveAlertLabel : (Pair<Radar, Double>) -> CharSequence {
    override fun invoke(entry: Pair<Radar, Double>): CharSequence {
        val r = entry.first
        val d = entry.second
        // A limit of zero or below leaves out the speed segment.
        val lim = if (r.limit > 0) " · ${r.limit} km/h" else ""
        // From 1000 m the distance is shown in kilometres with one decimal in pt-BR format, so
        // 1530.0 gives "1,5 km", and smaller distances use metres.
        val dist = if (d >= 1000) "%.1f km".format(Locale("pt", "BR"), d / 1000)
                   else "${Speech.roundDistance(d)} m"
        return "• ${r.type.label}$lim · $dist"
    }
}
