/*
 * The README's start command: runs G-RADAR under Robolectric. It launches MainActivity, starts
 * RadarService from the intent the activity sent, loads the database CSV (-Dbanco) through "Carregar
 * banco", feeds the route (-Drota, "lat,lon,km/h,rumo" a line, one fix a second) to the location manager
 * and prints the status line, the live panel, each tone played and each phrase spoken.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
package br.com.quaradex.gradar

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToneTrack::class])
class StartApp {
    private var tones = 0
    private var said = 0

    private fun heard() {
        while (tones < ToneTrack.played.size) println("      tom: ${ToneTrack.played[tones++]}")
        val s = Drive.spoken()
        while (said < s.size) println("      voz: ${s[said++]}")
    }

    @Test fun run() {
        val banco = File(System.getProperty("banco", "exemplo/radares.csv"))
        val rota = File(System.getProperty("rota", "exemplo/rota.csv"))
        Drive.reset()
        val a = Drive.launch()
        Drive.service()
        Drive.loadDatabase(a, banco)
        a.closePage()
        // o primeiro AudioTrack leva segundos para carregar; sem isso os tons saem fora de ordem
        Sounds.play(Sounds.Kind.TICK, 0)
        Drive.waitUntil { ToneTrack.played.isNotEmpty() }
        ToneTrack.played.clear()
        var status = ""
        rota.readLines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
            val f = line.split(',').map { it.trim().toDouble() }
            Drive.fix(f[0], f[1], f[2], f.getOrNull(3)?.toFloat(), 1_000_000L + i * 1000L)
            if (a.statusLine.text.toString() != status) { status = a.statusLine.text.toString(); println("status: $status") }
            println("[%3ds] %s".format(i, a.livePanel.text.toString().replace("\n", " | ")))
            Thread.sleep(30)
            heard()
        }
        Drive.idle(5000); Thread.sleep(300)
        heard()
    }
}
