/*
 * Applies a new speed limit to r, keeping its position and type.
 */
package br.com.quaradex.gradar

internal class RadarLimitChange(private val activity: MainActivity, private val r: Radar) : (Int) -> Unit {override fun invoke(l: Int) { activity.applyChange(r, r.lat, r.lon, r.type, l, "Limite alterado") } }
