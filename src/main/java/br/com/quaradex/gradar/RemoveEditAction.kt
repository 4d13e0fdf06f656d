/*
 * Removes the stored edit for key k through RadarBus.
 */
package br.com.quaradex.gradar

internal class RemoveEditAction(private val activity: MainActivity, private val k: String) : () -> Unit {override fun invoke() = RadarBus.removeEdits(activity, listOf(k)) }
