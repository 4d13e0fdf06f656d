/*
 * Undoes every selected edit in one call, then reports the change and rebuilds the list, and with
 * nothing selected it only shows a hint.
 */
package br.com.quaradex.gradar

import android.widget.Toast
import java.util.HashSet

// Desfaz as correções selecionadas.
class RestoreEditsAction(private val selEd: HashSet<String>, private val owner: MainActivity) : () -> Unit {
    override fun invoke() {
        if (selEd.isEmpty()) {
            Toast.makeText(owner, "Marque as correções que quer desfazer.", Toast.LENGTH_SHORT).show()
            return
        }
        // toList() passes a copy, so two checked keys produce a two-item list that later toggles
        // cannot change.
        RadarBus.removeEdits(owner, selEd.toList())
        owner.afterEdit("Radares restaurados")
        owner.openMineList()
    }
}
