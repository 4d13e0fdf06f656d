/*
 * Passes done the RadarType from hz at the tapped position, so hz must follow the dialog's item
 * order.
 */
package br.com.quaradex.gradar

import android.content.DialogInterface

// Entrega ao callback o item escolhido no diálogo, pelo índice ('which').
class HazardClickListener(
    private val done: (RadarType) -> Unit,
    private val hz: Array<RadarType>,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, i: Int) { done(hz[i]) }
}
