/*
 * Serves map tiles to a WebView from files in internal storage, downloading and storing each tile
 * the first time it is requested. get maps a tile URL to a file per source, returns that file when
 * it exists and is non-empty, and otherwise fetches the tile over HTTP, stores it and serves the
 * downloaded bytes. After each stored download, maybeTrim may start a background pass that removes
 * the oldest files once the folder passes the quota.
 */
package br.com.quaradex.gradar

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/** Cache de tiles no armazenamento interno.
 *  Tiles sao baixados 1x; depois, funcionam offline.
 *  Cota de 600 MB (apaga os mais antigos). */
object TileCache {
    // tiles sao gravados em filesDir/tiles
    private val hosts = listOf("tile.openstreetmap.org", "tile.opentopomap.org", "server.arcgisonline.com")
    private fun dir(ctx: Context) = File(ctx.filesDir, "tiles")
    private fun fileFor(ctx: Context, url: String): File? {
        val u = try { URL(url) } catch (e: Exception) { return null }
        // Hosts match by suffix; any other URL yields null, so get returns null and the WebView
        // loads it itself.
        if (hosts.none { u.host.endsWith(it) }) return null
        val s = when { u.host.contains("opentopomap") -> "topo"; u.host.contains("arcgis") -> "sat"; else -> "osm" }
        // The path is flattened into one file name, so "/5/10/12.png" becomes "5_10_12.png" inside
        // the source's folder.
        val rel = u.path.trimStart('/').replace("/", "_").replace("..", "")
        return File(File(dir(ctx), s), rel)
    }
    fun get(ctx: Context, url: String): WebResourceResponse? {
        val f = fileFor(ctx, url) ?: return null   // nao e tile -> deixa o WebView buscar direto
        // The MIME type is guessed from the URL, and ArcGIS tiles are always treated as JPEG.
        val mime = if (url.contains(".jpg") || url.contains("arcgis")) "image/jpeg" else "image/png"
        // A zero-length file counts as missing, so the tile is downloaded again.
        if (f.exists() && f.length() > 0) {
            val r = WebResourceResponse(mime, null, FileInputStream(f))
            r.setResponseHeaders(mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "max-age=86400"))
            return r
        }
        // baixa, grava e serve
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 12000
            c.setRequestProperty("User-Agent", "G-RADAR/0.9 (Android; uso pessoal)")
            c.setRequestProperty("Referer", "https://tiles-client.example/g-radar/")
            if (c.responseCode != 200) { c.disconnect(); return null }
            val bytes = c.inputStream.use { it.readBytes() }; c.disconnect()
            // The bytes are written to a .tmp file and then renamed, so the tile path only appears
            // after the write has finished.
            f.parentFile?.mkdirs(); val tmp = File(f.path + ".tmp"); tmp.writeBytes(bytes); tmp.renameTo(f)
            maybeTrim(ctx)
            val r = WebResourceResponse(mime, null, ByteArrayInputStream(bytes))
            r.setResponseHeaders(mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "max-age=86400"))
            r
        } catch (e: Exception) { null }  // offline e sem cache -> WebView trata
    }
    @Volatile private var lastTrim = 0L
    private fun maybeTrim(ctx: Context) {
        // Trims run at most once every 120 seconds; lastTrim is volatile so that every request
        // thread sees the latest value.
        val now = System.currentTimeMillis(); if (now - lastTrim < 120_000) return; lastTrim = now
        Thread {
            try {
                val files = dir(ctx).walkTopDown().filter { it.isFile }.toList()
                var size = files.sumOf { it.length() }
                // Above the 600 MB quota, the oldest-modified files are deleted until the total is
                // at most 480 MB, which is four fifths of the quota.
                if (size <= MAX_BYTES) return@Thread
                // acima da cota: apaga os mais antigos ate ficar em 80% dela
                for (f in files.sortedBy { it.lastModified() }) { if (size <= MAX_BYTES * 4 / 5) break; size -= f.length(); f.delete() }
            } catch (e: Exception) {}
        }.start()
    }
    private const val MAX_BYTES = 600L * 1024 * 1024
    /**
     * Integer division rounds down, so 1.9 MB is reported as 1, and any error is reported as 0.
     */
    fun sizeMb(ctx: Context): Long { return try { dir(ctx).walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1_048_576 } catch (e: Exception) { 0 } }
    fun clear(ctx: Context) { try { dir(ctx).deleteRecursively() } catch (e: Exception) {} }
}
