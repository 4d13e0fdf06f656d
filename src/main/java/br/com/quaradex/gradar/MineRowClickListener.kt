/*
 * A row tap closes the page first, then tells the map web view to centre on the row's point.
 */
package br.com.quaradex.gradar

import android.view.View

// Fecha a página e centraliza o mapa no ponto da linha.
class MineRowClickListener(
    private val owner: MainActivity,
    private val lat: Double,
    private val lon: Double,
) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.closePage()
        // This is skipped while the map is not ready, and the coordinates go into the JavaScript
        // call as Double text.
        if (owner.mapReady) owner.map.evaluateJavascript("goTo($lat,$lon)", null)
    }
}
