/*
 * Adapts a no-argument lambda into a View click listener, and the clicked view is ignored.
 */
package br.com.quaradex.gradar

import android.view.View

class FormButtonClickListener(private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) { action() }
}
