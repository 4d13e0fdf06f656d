/*
 * Serves the map's tiles through TileCache and marks the map ready once map.html has loaded, resending
 * the last radar list.
 */
package br.com.quaradex.gradar

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class MapClient(private val owner: MainActivity) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        TileCache.get(owner, request.url.toString())

    override fun onPageFinished(view: WebView, url: String) {
        owner.mapReady = true
        owner.cachedJson?.let { view.evaluateJavascript("setRadars($it)", null) }
    }
}
