/*
 * Robolectric tests that drive the real activity through the Drive helper. Each test starts from a
 * reset file area, writes a two-point database (one fixed radar, one mobile) and launches the app.
 * The tests then click page buttons, answer the file picker, and check the files on disk, the
 * status text, toasts and the marker JSON.
 */
package br.com.quaradex.gradar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DbPageTest {
    /**
     * Getters re-read Drive.files each time instead of keeping one File from class setup.
     */
    private val mine get() = File(Drive.files, RadarBus.USER_FILE)
    private val edits get() = File(Drive.files, RadarBus.EDIT_FILE)
    /**
     * Keys of the two seeded points. The CSV lines give longitude first and latitude second.
     */
    private val fixo = RadarDb.key(-23.55, -46.65)
    private val movel = RadarDb.key(-23.55, -46.64)

    @Before fun clean() = Drive.reset()

    private fun app(): MainActivity {
        File(Drive.files, RadarBus.DB_FILE).writeText("-46.65,-23.55,Radar Fixo@60\n-46.64,-23.55,Radar Movel@40\n")
        return Drive.launch()
    }

    private fun toast(msg: String) = Drive.waitUntil { ShadowToast.getTextOfLatestToast() == msg }

    @Test fun loadingCsvReplacesDatabase() {
        val a = app()
        val csv = File(Drive.files.parentFile, "novo.csv")
        csv.writeText("-46.1,-23.1,Radar Fixo@60\n-46.2,-23.2,Lombada Eletronica@40\n-46.3,-23.3,Policia\n")
        Drive.loadDatabase(a, csv)
        assertEquals(csv.readText(), File(Drive.files, RadarBus.DB_FILE).readText())
        assertTrue(a.statusLine.text.contains("3 pontos"))
        toast("Banco carregado: 3 pontos")
    }

    @Test fun exportThenImportOnCleanAppBringsBackPointsAndEdits() {
        val a = app()
        RadarBus.addUserPoint(a, -23.5, -46.5, RadarType.MOVEL, 40)
        RadarBus.setEdit(a, fixo, RadarEdit(true, 0.0, 0.0, RadarType.OUTRO, 0))
        val saved = mine.readText() to edits.readText()
        val out = File(Drive.files.parentFile, "export.csv")
        Drive.click(a, "Banco"); Drive.click(a, "Exportar meus pontos"); Drive.answerPicker(a, out)
        toast("Meus pontos exportados")

        // Deleting both files and rebuilding leaves the app without user data before the import.
        mine.delete(); edits.delete(); RadarBus.rebuild(a)
        out.appendText("P;" + saved.first)
        Drive.click(a, "Importar meus pontos"); Drive.answerPicker(a, out)
        toast("Importados: 1 pontos e 1 correções")
        // The import must recreate both files exactly, and the removal correction must hide the
        // fixed point again.
        assertEquals(saved, mine.readText() to edits.readText())
        assertNull(RadarBus.db!!.byKey(fixo))
        Drive.waitUntil { Drive.find(a.window.decorView, "Banco: ")?.text?.contains("Meus pontos: 1") == true }
    }

    @Test fun settingsAreStoredAndFiltersHideMarkers() {
        val a = app()
        assertTrue(a.cachedJson!!.contains(movel))
        // Unchecking "Radar móvel" goes through the checkbox listener, which forces a reload that
        // drops the mobile point from cachedJson.
        Drive.click(a, "Banco"); Drive.click(a, "Radar móvel"); Drive.click(a, "700 m"); Drive.click(a, "50%")
        assertFalse(a.prefs.getBoolean("f_movel", true))
        assertEquals(700, a.prefs.getInt("dist", 0))
        assertEquals(50, a.prefs.getInt("vol", 0))
        assertEquals(700.0, RadarBus.fixedDistance(a))
        assertTrue(a.cachedJson!!.contains(fixo) && !a.cachedJson!!.contains(movel))
    }

    @Test fun myPointsDeletesCheckedPointsAndUndoesCheckedEdits() {
        val a = app()
        RadarBus.addUserPoint(a, -23.5, -46.5, RadarType.MOVEL, 40)
        RadarBus.addUserPoint(a, -23.6, -46.6, RadarType.POLICIA, 0)
        RadarBus.setEdit(a, fixo, RadarEdit(true, 0.0, 0.0, RadarType.OUTRO, 0))
        Drive.click(a, "Banco"); Drive.click(a, "Meus pontos")
        Drive.click(a, "Apagar marcados")
        // With nothing checked, the toast is shown and no confirmation dialog opens.
        assertEquals("Marque os pontos que quer apagar.", ShadowToast.getTextOfLatestToast())

        Drive.check(a, "Radar móvel"); Drive.click(a, "Apagar marcados"); Drive.positive()
        // Only the unchecked point remains, written with six decimals, matching the rounding in
        // stored().
        assertEquals("-46.600000,-23.600000,Policia Rodoviaria - 0 kmh@0\n", mine.readText())
        assertNull(Drive.find(a.window.decorView, "Radar móvel"))
        Drive.check(a, "Removido"); Drive.click(a, "Desfazer correções marcadas")
        assertEquals("", edits.readText())
        assertTrue(RadarBus.db!!.byKey(fixo) != null)
    }
}
