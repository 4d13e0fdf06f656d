/*
 * Saves a report at fixed coordinates with the chosen type, passing 0 as the last argument.
 */
package br.com.quaradex.gradar

class ReportTypeAction(
    private val owner: MainActivity,
    private val lat: Double,
    private val lon: Double,
) : (RadarType) -> Unit {
    override fun invoke(h: RadarType) { owner.saveReport(lat, lon, h, 0) }
}
