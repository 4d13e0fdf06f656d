/*
 * When run, shows msg as a short toast, using the activity as context.
 */
package br.com.quaradex.gradar

import android.widget.Toast

class HintRunnable(private val owner: MainActivity, private val msg: String) : Runnable {
    override fun run() { Toast.makeText(owner, msg, Toast.LENGTH_SHORT).show() }
}
