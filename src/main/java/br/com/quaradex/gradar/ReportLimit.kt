/*
 * Passes a chosen speed limit to saveReport with the captured position and type.
 */
package br.com.quaradex.gradar

internal class ReportLimit(private val activity: MainActivity, private val lat: Double, private val lon: Double, private val t: RadarType) : (Int) -> Unit {
    override fun invoke(lim: Int) = activity.saveReport(lat, lon, t, lim)
}
