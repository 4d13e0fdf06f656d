/*
 * Checks startup and the tile cache under Robolectric. Launching reads the CSV written to files,
 * reports its point count on the status line, loads the bundled map page, whose assets must exist,
 * and sends the start intent for RadarService. TileCache maps a tile URL to a file stored under
 * tiles/osm.
 */
package br.com.quaradex.gradar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun clean() = Drive.reset()

    @Test fun launchLoadsDatabaseMapAndService() {
        // Three rows, one with no limit, must all count toward "3 pontos".
        File(Drive.files, RadarBus.DB_FILE).writeText("-46.6,-23.5,Radar Fixo@60\n-46.61,-23.5,Radar Movel@40\n-46.62,-23.5,Buraco\n")
        val a = Drive.launch()
        assertTrue(a.statusLine.text.toString(), a.statusLine.text.contains("3 pontos"))
        assertEquals("file:///android_asset/map.html", shadowOf(a.map).lastLoadedUrl)
        val page = a.assets.open("map.html").bufferedReader().readText()
        assertTrue(page.contains("function addK") && page.contains("leaflet.js"))
        a.assets.open("leaflet.js").close()
        assertEquals(RadarService::class.java.name, shadowOf(Drive.app).nextStartedService.component!!.className)
    }

    /**
     * The URL path /5/10/12.png maps to tiles/osm/5_10_12.png and is returned as image/png with
     * the stored bytes; a URL that is not an OpenStreetMap tile gives null.
     */
    @Test fun tileCacheServesStoredTilesOnly() {
        val f = File(Drive.files, "tiles/osm/5_10_12.png")
        f.parentFile!!.mkdirs(); f.writeBytes(byteArrayOf(1, 2, 3))
        val r = TileCache.get(Drive.app, "https://tile.openstreetmap.org/5/10/12.png")!!
        assertEquals("image/png", r.mimeType)
        assertEquals(listOf<Byte>(1, 2, 3), r.data.readBytes().toList())
        assertNull(TileCache.get(Drive.app, "file:///android_asset/leaflet.js"))
    }
}
