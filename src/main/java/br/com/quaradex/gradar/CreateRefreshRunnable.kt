/*
 * Refreshes the status and reloads the map radars, leaving lastCell and any open page untouched.
 */
package br.com.quaradex.gradar

class CreateRefreshRunnable(private val owner: MainActivity) : Runnable {
    override fun run() {
        owner.refreshStatus()
        owner.reloadMapRadars()
    }
}
