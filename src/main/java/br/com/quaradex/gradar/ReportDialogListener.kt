/*
 * Handles the choice of report location: item 0 uses the latest GPS update, and any other item
 * puts the web map into pin mode.
 */
package br.com.quaradex.gradar

import android.content.DialogInterface
import android.widget.Toast

// Opção 0: reporta na posição atual; outra: entra no modo de escolher no mapa.
class ReportDialogListener(
    private val update: RadarUpdate?,
    private val owner: MainActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, i: Int) {
        // Any index other than 0 takes the map branch, and if the map is not ready the tap does
        // nothing.
        when (i) {
            // A null update means there is no fix yet, so a toast asks the user to wait or to pick
            // a point on the map.
            0 -> if (update == null) Toast.makeText(owner, "Aguarde o sinal do GPS ou escolha no mapa.", Toast.LENGTH_LONG).show()
            else owner.reportAt(update.lat, update.lon, "Reportar aqui")
            else -> if (owner.mapReady) owner.map.evaluateJavascript("pinMode(true)", null)
        }
    }
}
