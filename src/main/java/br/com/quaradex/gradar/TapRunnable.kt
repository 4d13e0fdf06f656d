/*
 * Shows the card for key, and only an edit value of 1 opens it for editing.
 */
package br.com.quaradex.gradar

class TapRunnable(private val owner: MainActivity, private val key: String, private val edit: Int) : Runnable {
    override fun run() { owner.showRadarCard(key, edit == 1) }
}
