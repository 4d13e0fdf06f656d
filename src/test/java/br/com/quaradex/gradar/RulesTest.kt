/*
 * Plain JVM tests, with no Robolectric runner, for the rules that need no Android: Geo distances
 * and bearings, AlertEngine targeting, announcing and section timing, the Speech phrases,
 * RadarType name parsing, RadarDb parsing and merging, and RadarBus.parseEdits. The helper at
 * places a point d metres away on bearing b by a flat approximation, 111,195 m per degree of
 * latitude, with longitude scaled by cos(lat0). engine builds a database whose radar ids follow
 * argument order, each with a 60 km/h limit.
 */
package br.com.quaradex.gradar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.StringReader
import kotlin.math.cos
import kotlin.math.sin

class RulesTest {
    private val lat0 = -23.5
    private val lon0 = -46.6

    /** ponto a d metros no rumo b a partir de (lat0, lon0) */
    private fun at(d: Double, b: Double) = Pair(
        lat0 + d * cos(Math.toRadians(b)) / 111_195.0,
        lon0 + d * sin(Math.toRadians(b)) / (111_195.0 * cos(Math.toRadians(lat0))))

    private fun engine(vararg r: Pair<RadarType, Pair<Double, Double>>) =
        AlertEngine(RadarDb(r.mapIndexed { i, (t, p) -> Radar(i, p.first, p.second, t, 60) }))

    /**
     * One degree of latitude is about 111,195 m; bearings run clockwise from north; angleDiff
     * gives the smaller gap either way round, so 350° and 10° are 20° apart and the largest result
     * is 180°.
     */
    @Test fun geo() {
        assertEquals(111_195.0, Geo.distance(0.0, 0.0, 1.0, 0.0), 1.0)
        assertEquals(0.0, Geo.bearing(0.0, 0.0, 1.0, 0.0), 1e-9)
        assertEquals(90.0, Geo.bearing(0.0, 0.0, 0.0, 1.0), 1e-9)
        assertEquals(180.0, Geo.bearing(0.0, 0.0, -1.0, 0.0), 1e-9)
        assertEquals(270.0, Geo.bearing(0.0, 0.0, 0.0, -1.0), 1e-9)
        assertEquals(20.0, Geo.angleDiff(350.0, 10.0), 1e-9)
        assertEquals(20.0, Geo.angleDiff(10.0, 350.0), 1e-9)
        assertEquals(180.0, Geo.angleDiff(90.0, 270.0), 1e-9)
    }

    /**
     * A point 300 m off at 45° is no target with heading 0 but is one with heading 20 (25° off); a
     * point only 50 m off is a target even 60° off heading; 5 km/h or a missing bearing gives no
     * target, while 10 km/h does.
     */
    @Test fun engineConeAndMinimumSpeed() {
        val far = engine(RadarType.FIXO to at(300.0, 45.0))
        assertNull(far.update(lat0, lon0, 60.0, 0.0, 0L).target)
        assertEquals(0, far.update(lat0, lon0, 60.0, 20.0, 1000L).target!!.id)
        val near = engine(RadarType.FIXO to at(50.0, 60.0))
        assertEquals(0, near.update(lat0, lon0, 60.0, 0.0, 0L).target!!.id)
        val slow = engine(RadarType.FIXO to at(200.0, 0.0))
        assertNull(slow.update(lat0, lon0, 5.0, 0.0, 0L).target)
        assertNull(slow.update(lat0, lon0, 60.0, null, 0L).target)
        assertEquals(0, slow.update(lat0, lon0, 10.0, 0.0, 1000L).target!!.id)
    }

    /**
     * At 70 km/h against the 60 limit the first update yields Announce then Overspeed at about 300
     * m. Closer in there are no more events; 400 m north, past the point, there is no target;
     * turning to 180° faces the point again and it is announced once more.
     */
    @Test fun engineAnnouncesOnceAndReleasesAfterPassing() {
        val e = engine(RadarType.FIXO to at(300.0, 0.0))
        val first = e.update(lat0, lon0, 70.0, 0.0, 100_000L)
        assertEquals(listOf("Announce", "Overspeed"), first.events.map { it.javaClass.simpleName })
        assertEquals(300.0, first.distance, 1.0)
        assertTrue(e.update(at(20.0, 0.0).first, lon0, 50.0, 0.0, 101_000L).events.isEmpty())
        val behind = at(400.0, 0.0)
        assertNull(e.update(behind.first, behind.second, 50.0, 0.0, 120_000L).target)
        val back = e.update(behind.first, behind.second, 50.0, 180.0, 121_000L)
        assertTrue(back.events.single() is AlertEvent.Announce)
    }

    /**
     * From the start point 10 m north to 2000 m takes 80 s: 1990 m / 80 s ≈ 24.9 m/s ≈ 89.6 km/h,
     * within 0.5 of 90, so the average comes from distance over time and not from the reported 80
     * km/h. By 3,700,000 ms, past an hour, the section is dropped with no events.
     */
    @Test fun engineSectionAbandonedAfterAnHour() {
        val e = engine(RadarType.TRECHO_INICIO to at(10.0, 0.0), RadarType.TRECHO_FIM to at(50_000.0, 0.0))
        assertTrue(e.update(lat0, lon0, 80.0, 0.0, 0L).events.any { it is AlertEvent.SectionStart })
        val p = at(2000.0, 0.0)
        assertEquals(90.0, e.update(p.first, p.second, 80.0, 0.0, 80_000L).sectionAvg!!, 0.5)
        val q = at(4000.0, 0.0)
        val late = e.update(q.first, q.second, 80.0, 0.0, 3_700_000L)
        assertFalse(e.sectionActive)
        assertNull(late.sectionAvg)
        assertTrue(late.events.isEmpty())
    }

    /**
     * Rounded distances: 149 → 150, 124 → 100, 95 → 100, 74 → 70, 4 → 0. A limit is spoken only
     * for types that carry one (the pothole's 40 is not) and only when above 0; 79.9 is spoken as
     * 79, and "acima" appears only when the average is over a nonzero limit.
     */
    @Test fun speechRoundingAndPhrases() {
        assertEquals(listOf(150, 100, 100, 70, 0), listOf(149.0, 124.0, 95.0, 74.0, 4.0).map { Speech.roundDistance(it) })
        val r = { t: RadarType, lim: Int -> Radar(0, 0.0, 0.0, t, lim) }
        assertEquals("Atenção. Buraco na pista em 200 metros.", Speech.announce(r(RadarType.BURACO, 40), 210.0))
        assertEquals("Radar móvel em 300 metros.", Speech.announce(r(RadarType.MOVEL, 0), 310.0))
        assertEquals("Radar fixo em 50 metros. Limite 60.", Speech.announce(r(RadarType.FIXO, 60), 47.0))
        assertEquals("Radar de trecho iniciado.", Speech.sectionStart(r(RadarType.TRECHO_INICIO, 0)))
        assertEquals("Média 79, acima do limite 70. Reduza.", Speech.sectionOver(79.9, 70))
        assertEquals("Fim do trecho. Média 90.", Speech.sectionEnd(90.0, 0))
        assertEquals("Fim do trecho. Média 70.", Speech.sectionEnd(70.0, 80))
    }

    /**
     * fromCsv ignores case and surrounding spaces (" LOMBADA " gives LOMBADA_FISICA), maps
     * "Lombada eletrônica" to LOMBADA and maps empty text to OUTRO.
     */
    @Test fun typeNamesRoundTrip() {
        for (t in RadarType.entries) assertEquals(t, RadarType.fromCsv(t.csvName()))
        assertEquals(RadarType.LOMBADA, RadarType.fromCsv("Lombada eletrônica"))
        assertEquals(RadarType.LOMBADA_FISICA, RadarType.fromCsv(" LOMBADA "))
        assertEquals(RadarType.OUTRO, RadarType.fromCsv(""))
    }

    @Test fun databaseParseAndMerge() {
        val db = RadarDb.parse(StringReader("-46.6,-23.5,Radar Fixo - Av X@60\n\n-46.6,-23.6,Lombada, km 2@ 40\n" +
            "-200,-23.5,Radar Fixo@60\nx,-23.5,Radar Fixo\nsó,dois\n-46.6,-23.7,Radar Movel@abc\n").buffered())
        assertEquals(listOf(RadarType.FIXO, RadarType.LOMBADA, RadarType.MOVEL), db.radars.map { it.type })
        assertEquals(listOf(60, 40, 0), db.radars.map { it.limit })
        assertEquals(listOf(0, 1, 2), db.radars.map { it.id })

        // The k1 edit deletes the parsed Lombada and the k0 edit moves the fixed radar and sets
        // 70; the two lists are appended after the remaining database points, giving ids 0 to 3
        // with src 0, 0, 1, 2 and a user point last.
        val k0 = RadarDb.key(-23.5, -46.6); val k1 = RadarDb.key(-23.6, -46.6)
        val m = RadarDb.merged(db, listOf(Radar(0, -23.9, -46.9, RadarType.POLICIA, 0)), listOf(Radar(0, -23.8, -46.8, RadarType.FIXO, 80)),
            mapOf(k0 to RadarEdit(false, -23.51, -46.61, RadarType.FIXO, 70), k1 to RadarEdit(true, 0.0, 0.0, RadarType.OUTRO, 0)))
        assertEquals(listOf(0, 1, 2, 3), m.radars.map { it.id })
        assertEquals(listOf(0, 0, 1, 2), m.radars.map { it.src })
        val edited = m.byKey(k0)!!
        assertTrue(edited.edited)
        assertEquals(listOf(-23.51, 70.0), listOf(edited.lat, edited.limit.toDouble()))
        assertNull(m.byKey(k1))
        assertTrue(m.radars.last().user)
    }

    /**
     * A later line for the same key replaces the earlier one, so "a" ends as a mod with type
     * Lombada; the unparsable limit "x" becomes 0; lines with a bad number, an unknown operation
     * or too few fields are dropped, and key order follows first appearance.
     */
    @Test fun editLines() {
        val e = RadarBus.parseEdits(listOf("a;del", "b;mod;1.5;2.5;Radar Fixo;x", "c;mod;bad;2;Radar Fixo;60", "d;what", "e;mod;1",
            "a;mod;1;2;Lombada;30"))
        assertEquals(listOf("a", "b"), e.keys.toList())
        assertFalse(e["a"]!!.del)
        assertEquals(RadarType.LOMBADA_FISICA, e["a"]!!.type)
        assertEquals(0, e["b"]!!.limit)
        assertTrue(RadarBus.parseEdits(listOf("z;del"))["z"]!!.del)
    }
}
