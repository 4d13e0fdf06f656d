/*
 * Drives reporting, limit changes, restores, removals and moves through the app's dialogs and the
 * map page's GRadar bridge. Each test checks the user points file, the edits file, the toast text
 * and the last JavaScript sent to the map. base is the CSV's longitude,latitude prefix with six
 * decimals, and key is the RadarDb key for that same spot, which is what the bridge's tap takes
 * and what the rmK and addK calls name.
 */
package br.com.quaradex.gradar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportEditTest {
    private val mine get() = File(Drive.files, RadarBus.USER_FILE)
    private val edits get() = File(Drive.files, RadarBus.EDIT_FILE)
    private val base = "-46.650000,-23.550000"
    private val key = RadarDb.key(-23.55, -46.65)

    @Before fun clean() = Drive.reset()

    /**
     * Returns the activity and the object registered as the page's "GRadar" JavaScript interface,
     * so tests can call it as the map page would.
     */
    private fun app(csv: String = ""): Pair<MainActivity, MapBridge> {
        File(Drive.files, RadarBus.DB_FILE).writeText(csv)
        val a = Drive.launch()
        return a to shadowOf(a.map).getJavascriptInterface("GRadar") as MapBridge
    }

    /**
     * Saving finishes on a background thread, so the expected toast is polled for rather than read
     * at once.
     */
    private fun toast(msg: String) = Drive.waitUntil { ShadowToast.getTextOfLatestToast() == msg }
    /**
     * Only the most recent evaluateJavascript call is kept, so assertions compare the whole string
     * of that last call.
     */
    private fun js(a: MainActivity) = shadowOf(a.map).lastEvaluatedJavascript ?: ""

    /**
     * A fix is fed first because reporting "Aqui" with no fix only shows a wait toast, as
     * reportHereWithoutFixAsksToWait checks.
     */
    @Test fun reportFixedCameraHereWithLimit() {
        val a = app().first
        Drive.service()
        Drive.fix(-23.55, -46.65, 50.0, 0f, 1000L)
        Drive.click(a, "Reportar"); Drive.choose("Aqui"); Drive.choose("Radar fixo"); Drive.choose("60 km/h")
        toast("Ponto salvo")
        assertEquals("$base,Radar Fixo - 60 kmh@60\n", mine.readText())
        // The map is told to remove the key before adding it, so a point saved again at the same
        // spot is not drawn twice.
        assertEquals("rmK(\"$key\");addK(\"$key\",-23.55,-46.65,60,\"fixo\");", js(a))
    }

    /**
     * Picking a spot on the map and choosing a hazard saves the point with limit 0.
     */
    @Test fun reportHazardOnMapSavesWithoutLimit() {
        val (a, bridge) = app()
        bridge.pick(-23.55, -46.65); Drive.idle()
        Drive.choose("Ponto perigoso"); Drive.choose("Buraco")
        toast("Ponto salvo")
        assertEquals("$base,Buraco na Pista - 0 kmh@0\n", mine.readText())
    }

    @Test fun reportHereWithoutFixAsksToWait() {
        val a = app().first
        Drive.click(a, "Reportar"); Drive.choose("Aqui")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aguarde o sinal do GPS"))
    }

    /**
     * A built-in point is never rewritten in the database file; the new limit becomes a
     * key;mod;lat;lon;name;limit line, and restoring empties the edits file and brings back 60.
     */
    @Test fun limitChangeOfBuiltInPointIsAnEditThatCanBeRestored() {
        val (a, bridge) = app("$base,Radar Fixo@60\n")
        bridge.tap(key, 1); Drive.idle()
        Drive.choose("Mudar limite"); Drive.choose("80 km/h")
        toast("Limite alterado")
        assertEquals("$key;mod;-23.550000;-46.650000;Radar Fixo;80\n", edits.readText())
        bridge.tap(key, 1); Drive.idle()
        Drive.choose("Restaurar original")
        toast("Radar restaurado")
        assertEquals(60, RadarBus.db!!.byKey(key)!!.limit)
        assertEquals("", edits.readText())
    }

    /**
     * The user point (-46.65) is removed first and the built-in one (-46.66) second, so the toasts
     * differ and the last JavaScript is the built-in point's rmK alone.
     */
    @Test fun removeDeletesOwnPointAndHidesBuiltInOne() {
        val (a, bridge) = app("-46.660000,-23.550000,Radar Fixo@60\n")
        RadarBus.addUserPoint(a, -23.55, -46.65, RadarType.MOVEL, 40)
        val builtIn = RadarDb.key(-23.55, -46.66)
        for ((k, msg) in listOf(key to "Ponto excluído", builtIn to "Radar removido")) {
            bridge.tap(k, 1); Drive.idle()
            Drive.choose("Remover"); Drive.positive()
            toast(msg)
        }
        assertEquals(0, RadarBus.db!!.size)
        assertEquals("", mine.readText())
        // A removed built-in point is kept only as a key;del line in the edits file.
        assertEquals("$builtIn;del\n", edits.readText())
        assertEquals("rmK(\"$builtIn\");", js(a))
    }

    /**
     * Moving a user point rewrites its CSV line with the new coordinates, and the map drops the
     * old key, clears any marker under the new key, then adds it.
     */
    @Test fun movingOwnPointMovesItsKey() {
        val (a, bridge) = app()
        RadarBus.addUserPoint(a, -23.55, -46.65, RadarType.FIXO, 60)
        bridge.tap(key, 0); Drive.idle()
        Drive.positive(); Drive.choose("Mover")
        bridge.moveOk(-23.551, -46.651); Drive.idle()
        val moved = RadarDb.key(-23.551, -46.651)
        toast("Ponto movido")
        assertEquals("-46.651000,-23.551000,Radar Fixo - 60 kmh@60\n", mine.readText())
        assertEquals("rmK(\"$key\");rmK(\"$moved\");addK(\"$moved\",-23.551,-46.651,60,\"fixo\");", js(a))
    }

    @Test fun failedEditSaysSo() {
        val a = app().first
        // Making the user file path a directory means the save must fail, so the test expects the
        // failure toast and no addK sent to the map.
        mine.mkdirs()
        a.saveReport(-23.55, -46.65, RadarType.FIXO, 60)
        Drive.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Não foi possível salvar") == true }
        assertFalse(js(a).contains("addK"))
    }
}
