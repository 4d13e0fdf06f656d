/*
 * Adapts a no-argument lambda into a View click listener, and the view is ignored.
 */
package br.com.quaradex.gradar

import android.view.View

class MapButtonClickListener(private val onClick: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) { onClick.invoke() }
}
