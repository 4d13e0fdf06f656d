/*
 * A deferred call that opens a report at the pinned coordinates with the report-here title.
 */
package br.com.quaradex.gradar

class PinOkRunnable(private val owner: MainActivity, private val lat: Double, private val lon: Double) : Runnable {
    override fun run() { owner.reportAt(lat, lon, "Reportar neste ponto") }
}
