/*
 * The confirm handler deletes the selected user points, then reports the change and rebuilds the
 * list of own points.
 */
package br.com.quaradex.gradar

import android.content.DialogInterface
import java.util.HashSet

class DeletePointsListener(
    private val owner: MainActivity,
    private val selPts: HashSet<String>,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, i: Int) {
        // toSet() passes a new set, so rebuilding the list cannot change what is being deleted.
        RadarBus.deleteUserPoints(owner, selPts.toSet())
        owner.afterEdit("Pontos apagados")
        owner.openMineList()
    }
}
