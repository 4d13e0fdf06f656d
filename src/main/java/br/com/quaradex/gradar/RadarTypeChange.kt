/*
 * Applies a new type to r, keeping its position and limit.
 */
package br.com.quaradex.gradar

internal class RadarTypeChange(private val activity: MainActivity, private val r: Radar) : (RadarType) -> Unit {override fun invoke(t: RadarType) { activity.applyChange(r, r.lat, r.lon, t, r.limit, "Tipo alterado") } }
