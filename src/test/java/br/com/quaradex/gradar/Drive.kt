/*
 * Test and start helpers: run the app under Robolectric as Android would (activity, the service it
 * starts, GPS fixes through the location manager, dialogs, pages and document pickers), and ToneTrack,
 * Robolectric's AudioTrack extended to tell which Sounds.Kind each written tone is.
 */
package br.com.quaradex.gradar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Collections

object Drive {
    val app get() = RuntimeEnvironment.getApplication()
    val files: File get() = app.filesDir

    /** RadarBus é estático e sobrevive entre testes */
    fun reset() {
        RadarBus.db = null; RadarBus.running = false; RadarBus.last = null; RadarBus.gpsStatus = "aguardando GPS"
        RadarBus.listener = null; RadarBus.statusListener = null; RadarBus.dbChanged = null; RadarBus.autoReturn = null
        RadarBus.autoOpened = false; RadarBus.activityVisible = false
        ToneTrack.played.clear()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** espera o trabalho de fundo (threads do app) chegar à UI */
    fun waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { check(System.currentTimeMillis() < end) { "tempo esgotado" }; idle(); Thread.sleep(5) }
    }

    lateinit var screen: ActivityController<MainActivity>

    /** abre o app com a permissão de GPS dada, o banco carregado e o mapa pronto */
    fun launch(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get()
        waitUntil { RadarBus.db != null && a.statusLine.text.contains("${RadarBus.db!!.size} pontos") }
        shadowOf(a.map).webViewClient.onPageFinished(a.map, shadowOf(a.map).lastLoadedUrl)
        return a
    }

    /** cria o serviço a partir do intent que a activity enviou */
    fun service(): RadarService {
        val i = shadowOf(app).nextStartedService
        return Robolectric.buildService(RadarService::class.java, i).create().startCommand(0, 1).get()
    }

    fun fix(lat: Double, lon: Double, kmh: Double, bearing: Float?, t: Long) {
        val l = Location(LocationManager.GPS_PROVIDER)
        l.latitude = lat; l.longitude = lon; l.speed = (kmh / 3.6).toFloat(); l.time = t; l.accuracy = 5f
        l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        if (bearing != null) l.bearing = bearing
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        idle(1000)
    }

    /** n fixes para o norte, 1 por segundo, a partir de lat */
    fun north(lat: Double, lon: Double, kmh: Double, n: Int, t0: Long = 1_000_000L) {
        for (i in 0 until n) fix(lat + i * kmh / 3.6 / 111_195.0, lon, kmh, 0f, t0 + i * 1000L)
        idle(3000)
    }

    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** toca no item do último diálogo que começa com label */
    fun choose(label: String) {
        val s = shadowOf(dialog())
        val i = s.items.indexOfFirst { it.startsWith(label) }
        check(i >= 0) { "sem item $label em ${s.items.toList()}" }
        s.clickOnItem(i); idle()
    }

    fun positive() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    fun find(v: View, label: String): TextView? {
        if (v is TextView && v.text.startsWith(label)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), label)?.let { return it }
        return null
    }

    fun click(a: Activity, label: String) {
        checkNotNull(find(a.window.decorView, label)) { "sem $label" }.performClick(); idle()
    }

    /** marca a caixa da linha cujo texto começa com label (Meus pontos) */
    fun check(a: Activity, label: String) {
        ((find(a.window.decorView, label)!!.parent as LinearLayout).getChildAt(0)).performClick(); idle()
    }

    /** responde ao seletor de documentos aberto pelo app com este arquivo */
    fun answerPicker(a: Activity, f: File) {
        val r = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /** banco escolhido pelo usuário em "Carregar banco" */
    fun loadDatabase(a: MainActivity, csv: File) {
        click(a, "Banco"); click(a, "Carregar banco"); answerPicker(a, csv)
        waitUntil { find(a.window.decorView, "Banco: ")?.text?.contains("Banco: ${RadarDb.parse(csv.bufferedReader()).size} pontos") == true }
    }
}

@Implements(AudioTrack::class)
class ToneTrack : ShadowAudioTrack() {
    @Implementation
    fun write(data: ShortArray, offset: Int, size: Int): Int {
        played.add(Sounds.Kind.entries.first { Sounds.durationMs(it) == size * 1000L / 22050 })
        return size
    }

    companion object { val played: MutableList<Sounds.Kind> = Collections.synchronizedList(ArrayList()) }
}
