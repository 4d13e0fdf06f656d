/*
 * The JavaScript bridge of map.html ("GRadar"): each call arrives on a WebView thread and is posted to
 * the UI thread.
 */
package br.com.quaradex.gradar

import android.webkit.JavascriptInterface

class MapBridge(private val owner: MainActivity) {
    /** toque num marcador (edit 0) ou toque longo (edit 1) */
    @JavascriptInterface fun tap(k: String, edit: Int) = owner.runOnUiThread(TapRunnable(owner, k, edit))
    /** toque longo no mapa */
    @JavascriptInterface fun pick(lat: Double, lon: Double) = owner.runOnUiThread(PickRunnable(owner, lat, lon))
    @JavascriptInterface fun pinOk(lat: Double, lon: Double) = owner.runOnUiThread(PinOkRunnable(owner, lat, lon))
    @JavascriptInterface fun moveOk(lat: Double, lon: Double) = owner.runOnUiThread(MoveOkRunnable(owner, lat, lon))
    @JavascriptInterface fun hint(msg: String) = owner.runOnUiThread(HintRunnable(owner, msg))
    /** centro do mapa após mover; recarrega os marcadores da região */
    @JavascriptInterface fun center(lat: Double, lon: Double) {
        owner.centerLat = lat; owner.centerLon = lon
        owner.runOnUiThread(CreateRefreshRunnable(owner))
    }
}
