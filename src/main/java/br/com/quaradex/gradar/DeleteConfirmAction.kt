/*
 * Guards deletion of the selected user points: an empty selection only shows a hint, otherwise a
 * confirmation dialog appears.
 */
package br.com.quaradex.gradar

import android.app.AlertDialog
import android.widget.Toast
import java.util.HashSet

// Pede confirmação antes de apagar os pontos selecionados.
class DeleteConfirmAction(private val selPts: HashSet<String>, private val owner: MainActivity) : () -> Unit {
    override fun invoke() {
        if (selPts.isEmpty()) {
            Toast.makeText(owner, "Marque os pontos que quer apagar.", Toast.LENGTH_SHORT).show()
            return
        }
        // The count in the title is taken when the dialog opens, and the Apagar button hands the
        // same live set to DeletePointsListener.
        AlertDialog.Builder(owner, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Apagar ${selPts.size} ponto(s)?")
            .setPositiveButton("Apagar", DeletePointsListener(owner, selPts))
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
