/*
 * Passes done the RadarType at the tapped position, so the order of types must match the dialog's
 * list exactly.
 */
package br.com.quaradex.gradar

import android.content.DialogInterface

// Entrega ao callback o tipo escolhido no diálogo, pelo índice ('which').
class TypeClickListener(
    private val done: (RadarType) -> Unit,
    private val types: Array<RadarType>,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, i: Int) { done(types[i]) }
}
