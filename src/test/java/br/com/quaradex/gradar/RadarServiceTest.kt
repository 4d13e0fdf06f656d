/*
 * Runs the whole app under Robolectric and checks what a drive north produces: the phrases spoken,
 * the live panel, the tones written and whether the app reopens itself. Each test writes the radar
 * CSV first, then launches the activity, which loads it, and then starts the service from the
 * intent the activity sent. Drive.reset runs before every test because RadarBus and the recorded
 * tones are static and would otherwise leak between tests.
 */
package br.com.quaradex.gradar

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToneTrack::class])
class RadarServiceTest {
    private val lat0 = -23.56
    private val lon = -46.65
    /**
     * Degrees of latitude per metre at 111,195 m a degree, so lat0 + 1000 * m is a point 1000 m
     * due north of the start.
     */
    private val m = 1 / 111_195.0

    @Before fun clean() = Drive.reset()

    /**
     * The file must exist before Drive.launch, because launch waits for the status line to show
     * the loaded point count; Drive.service must come after, since it reads the start intent the
     * activity sent.
     */
    private fun start(csv: String): MainActivity {
        File(Drive.files, RadarBus.DB_FILE).writeText(csv)
        val a = Drive.launch()
        Drive.service()
        return a
    }

    /**
     * The user point is saved before launch so it is already in the database the app loads, 1000 m
     * north with a 60 km/h limit.
     */
    @Test fun approachingOwnPointAnnouncesWarnsOverspeedAndPasses() {
        RadarBus.addUserPoint(Drive.app, lat0 + 1000 * m, lon, RadarType.FIXO, 60)
        val a = start("")
        // Pausing the activity before driving is what lets the test expect a MainActivity start
        // intent and RadarBus.autoOpened afterwards.
        Drive.screen.pause()
        // 35 fixes at 80 km/h are 22.2 m/s apart, so the last one is about 34 × 22.2 ≈ 756 m
        // north, still about 244 m short of the point.
        Drive.north(lat0, lon, 80.0, 35)
        assertEquals(listOf("Radar fixo em 400 metros. Limite 60.", "Reduza. Limite 60."), Drive.spoken().take(2))
        assertTrue(a.livePanel.text.toString(), a.livePanel.text.contains("• Radar fixo · 60 km/h · "))
        assertEquals(Color.rgb(198, 40, 40), (a.livePanel.background as ColorDrawable).color)
        assertEquals(MainActivity::class.java.name, shadowOf(Drive.app).nextStartedActivity.component!!.className)
        assertTrue(RadarBus.autoOpened)
        // Tones are written from background threads, so the test polls instead of asserting at
        // once.
        Drive.waitUntil { ToneTrack.played.containsAll(listOf(Sounds.Kind.ATTENTION, Sounds.Kind.OVER)) }
        assertFalse(Sounds.Kind.PASS in ToneTrack.played)

        // Resumes where the first leg would continue, 35 × 22.2 ≈ 778 m north, with times
        // following on from 1,035,000 ms; 25 more fixes reach about 1311 m, past the point at 1000
        // m.
        Drive.north(lat0 + 35 * 80 / 3.6 * m, lon, 80.0, 25, 1_035_000L)
        Drive.waitUntil { Sounds.Kind.PASS in ToneTrack.played }
        assertFalse(RadarBus.autoOpened)
    }

    /**
     * At 72 km/h (20 m/s), 50 fixes cover 980 m, so the drive passes both the section start at 200
     * m and its end at 800 m; the regexes accept 71 or 72 for the average.
     */
    @Test fun sectionStartOverAndEndWithAverage() {
        start("$lon,${lat0 + 200 * m},Trecho Inicio@50\n$lon,${lat0 + 800 * m},Trecho Fim\n")
        Drive.north(lat0, lon, 72.0, 50)
        val s = Drive.spoken()
        assertTrue(s.toString(), "Radar de trecho iniciado. Limite 50. Mantenha a média." in s)
        assertTrue(s.toString(), s.any { it.matches(Regex("Média 7[12], acima do limite 50. Reduza.")) })
        assertTrue(s.toString(), s.last().matches(Regex("Fim do trecho. Média 7[12], acima do limite.")))
    }

    /**
     * The f_movel preference is set to false before launch, so a mobile radar 500 m ahead must
     * produce no speech at all.
     */
    @Test fun typeSwitchedOffStaysSilent() {
        Drive.app.getSharedPreferences(RadarBus.PREFS, 0).edit().putBoolean("f_movel", false).commit()
        start("$lon,${lat0 + 500 * m},Radar Movel@60\n")
        Drive.north(lat0, lon, 80.0, 30)
        assertEquals(emptyList<String>(), Drive.spoken())
    }

    /**
     * The police point is added after three fixes; the second leg starts 100 m north at 1,010,000
     * ms and ends near 300 m, about 200 m short of the point at 500 m.
     */
    @Test fun pointAddedWhileDrivingAlertsOnNextApproach() {
        val a = start("")
        Drive.north(lat0, lon, 80.0, 3)
        a.saveReport(lat0 + 500 * m, lon, RadarType.POLICIA, 0)
        Drive.waitUntil { RadarBus.db!!.size == 1 }
        Drive.north(lat0 + 100 * m, lon, 80.0, 10, 1_010_000L)
        assertEquals(listOf("Polícia Rodoviária em 400 metros."), Drive.spoken())
    }
}
