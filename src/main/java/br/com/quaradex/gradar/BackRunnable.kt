/*
 * Moves the activity's task to the background and swallows any exception that call throws.
 */
package br.com.quaradex.gradar

class BackRunnable(private val owner: MainActivity) : Runnable {
    override fun run() { try { owner.moveTaskToBack(true) } catch (e: Exception) { } }
}
