/*
 * Refreshes everything after a database change: it notifies the listener, resets lastCell, then
 * updates the status, the map radars and any open page.
 */
package br.com.quaradex.gradar

class RefreshRunnable(private val owner: MainActivity) : Runnable {
    override fun run() {
        RadarBus.dbChanged?.invoke()
        owner.lastCell = Long.MIN_VALUE
        owner.refreshStatus()
        owner.reloadMapRadars()
        if (owner.page != null) owner.openDbPage()
    }
}
