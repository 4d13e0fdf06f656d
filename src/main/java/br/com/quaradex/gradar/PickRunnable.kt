/*
 * A deferred call that opens a report at the stored coordinates with the insert-radar title.
 */
package br.com.quaradex.gradar

class PickRunnable(private val owner: MainActivity, private val lat: Double, private val lon: Double) : Runnable {
    override fun run() { owner.reportAt(lat, lon, "Inserir radar neste ponto") }
}
