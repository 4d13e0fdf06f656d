/*
 * The dialog's confirm handler resolves the radar's key, then hands the removal to runEdit with a
 * message that depends on the source.
 */
package br.com.quaradex.gradar

import android.content.DialogInterface

class RemoveClickListener(
    private val r: Radar,
    private val owner: MainActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, i: Int) {
        // A stored okey takes priority, and without one the key is rebuilt from the coordinates by
        // RadarDb.key.
        val k: String = r.okey ?: RadarDb.key(r.lat, r.lon)
        owner.runEdit(listOf(k), if (r.src == 2) "Ponto excluído" else "Radar removido", ConfirmRemoveAction(r, owner, k))
    }
}
