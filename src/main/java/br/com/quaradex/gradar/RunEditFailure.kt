/*
 * Shows the failed save's exception message in a long toast.
 */
package br.com.quaradex.gradar

import android.widget.Toast

internal class RunEditFailure(private val activity: MainActivity, private val e: Exception) : Runnable {override fun run() { Toast.makeText(activity, "Não foi possível salvar: ${e.message}", Toast.LENGTH_LONG).show() } }
