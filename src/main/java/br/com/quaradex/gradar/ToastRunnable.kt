/*
 * Shows a long toast with the given text.
 */
package br.com.quaradex.gradar

import android.widget.Toast

class ToastRunnable(private val owner: MainActivity, private val msg: String) : Runnable {
    override fun run() { Toast.makeText(owner, msg, Toast.LENGTH_LONG).show() }
}
