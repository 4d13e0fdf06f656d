/*
 * Shows a long toast with the shared reference's text, which is read when run() runs and not when
 * the object is created.
 */
package br.com.quaradex.gradar

import android.widget.Toast
import kotlin.jvm.internal.Ref

class ToastRunnable(private val owner: MainActivity, private val msg: Ref.ObjectRef<String>) : Runnable {
    override fun run() { Toast.makeText(owner, msg.element, Toast.LENGTH_LONG).show() }
}
