/*
 * Passes done the limit at the tapped position, so limits must list values in the same order as
 * the dialog's items.
 */
package br.com.quaradex.gradar

import android.content.DialogInterface

// Entrega ao callback o limite escolhido no diálogo, pelo índice ('which').
class LimitClickListener(
    private val done: (Int) -> Unit,
    private val limits: IntArray,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, i: Int) { done(limits[i]) }
}
