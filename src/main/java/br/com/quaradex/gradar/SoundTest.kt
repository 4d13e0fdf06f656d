/*
 * Plays one Sounds kind at value v, wrapped as a Runnable.
 */
package br.com.quaradex.gradar

internal class SoundTest(private val k: Sounds.Kind, private val v: Int) : Runnable {override fun run() { Sounds.play(k, v) } }
