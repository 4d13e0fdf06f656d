/*
 * A deferred call that passes its stored coordinates to the activity's finishMove.
 */
package br.com.quaradex.gradar

class MoveOkRunnable(private val owner: MainActivity, private val lat: Double, private val lon: Double) : Runnable {
    override fun run() { owner.finishMove(lat, lon) }
}
