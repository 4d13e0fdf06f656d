/*
 * Foreground service that takes GPS fixes, runs them through AlertEngine, plays each event's tone and
 * then speaks its phrase, and publishes every RadarUpdate through RadarBus for the activity.
 */
package br.com.quaradex.gradar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Runs the alert loop while the activity may be closed. onCreate marks the service running, builds
 * an AlertEngine over the database and subscribes to GPS once per second. Each fix passes the
 * current filters and warning distance to the engine, then posts the event tones on the main
 * handler with cumulative delays, queues the spoken phrases after the last tone, and publishes a
 * RadarUpdate to RadarBus. When an announcement comes while the activity is hidden, the service
 * brings it forward, and it calls autoReturn once that target is passed. onDestroy stops updates
 * and clears pending sounds and shared state.
 */
class RadarService : Service(), LocationListener {
    private lateinit var engine: AlertEngine
    private var tts: TextToSpeech? = null
    /**
     * Tones and speech are posted here with delays; onDestroy removes whatever is still pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** alvo do fix anterior, para tocar PASS quando ele some */
    private var lastTarget: Radar? = null
    /** id do alvo que abriu a tela sozinho */
    private var autoTarget = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        RadarBus.running = true
        engine = AlertEngine(RadarBus.loadDb(this) ?: RadarDb(emptyList()))
        // Swaps the engine's database whenever the activity reports an edit. onDestroy clears this
        // hook.
        RadarBus.dbChanged = { RadarBus.db?.let { engine.db = it } }
        // The language is set only after a successful initialisation.
        tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts?.language = Locale("pt", "BR") }
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("alertas", "Alertas", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, "alertas").setContentTitle("G-RADAR").setContentText("Alertas ligados")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) else startForeground(1, n)
        // A missing location permission throws SecurityException, which is caught and turned into
        // a status text.
        RadarBus.gpsStatus = try {
            (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
            "aguardando GPS"
        } catch (e: SecurityException) {
            "sem permissão de localização"
        }
        RadarBus.statusListener?.invoke()
    }

    override fun onLocationChanged(loc: Location) {
        // Filters and distance are read again on each fix, so changes on the settings page apply
        // without a restart.
        engine.enabled = RadarBus.filters(this)
        engine.fixedDistance = RadarBus.fixedDistance(this)
        // GPS speed is in m/s; 10 m/s gives 36 km/h.
        val kmh = loc.speed * 3.6
        val heading = if (loc.hasBearing()) loc.bearing.toDouble() else null
        val st = engine.update(loc.latitude, loc.longitude, kmh, heading, loc.time)

        // tons em sequência; as frases entram na fila da voz depois do último tom
        val vol = getSharedPreferences(RadarBus.PREFS, MODE_PRIVATE).getInt("vol", 100)
        val phrases = ArrayList<String>()
        // Delay accumulated from the tones already scheduled. Example: ATTENTION followed by OVER
        // starts OVER after ATTENTION's duration, and the phrases start after both.
        var at = 0L
        fun alert(k: Sounds.Kind, phrase: String?) {
            handler.postDelayed(SoundTest(k, vol), at)
            at += Sounds.durationMs(k)
            if (phrase != null) phrases.add(phrase)
        }
        val prev = lastTarget
        // A target that changes or disappears counts as passed. If it was the point that opened
        // the screen, the bus flag is reset and autoReturn runs.
        if (prev != null && st.target?.id != prev.id) {
            alert(Sounds.Kind.PASS, null)
            if (RadarBus.autoOpened && prev.id == autoTarget) { RadarBus.autoOpened = false; RadarBus.autoReturn?.invoke() }
        }
        lastTarget = st.target
        for (e in st.events) when (e) {
            is AlertEvent.Announce -> {
                alert(Sounds.Kind.ATTENTION, Speech.announce(e.radar, e.distance))
                // Only when the activity is not visible is it started and the point remembered for
                // the return.
                if (!RadarBus.activityVisible) {
                    autoTarget = e.radar.id
                    RadarBus.autoOpened = true
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            is AlertEvent.Overspeed -> alert(Sounds.Kind.OVER, Speech.overspeed(e.radar))
            is AlertEvent.SectionStart -> alert(Sounds.Kind.TICK, Speech.sectionStart(e.radar))
            is AlertEvent.SectionOver -> alert(Sounds.Kind.TICK_OVER, Speech.sectionOver(e.avgKmh, e.limit))
            is AlertEvent.SectionEnd -> alert(Sounds.Kind.PASS, Speech.sectionEnd(e.avgKmh, e.limit))
        }
        // QUEUE_ADD lets the phrases play one after another instead of interrupting each other.
        if (phrases.isNotEmpty()) handler.postDelayed({ for (p in phrases) tts?.speak(p, TextToSpeech.QUEUE_ADD, null, null) }, at)

        val u = RadarUpdate(loc.latitude, loc.longitude, kmh, loc.accuracy, st, heading)
        RadarBus.last = u
        RadarBus.gpsStatus = "GPS ok (±${loc.accuracy.toInt()} m)"
        RadarBus.listener?.invoke(u)
        RadarBus.statusListener?.invoke()
    }

    override fun onProviderDisabled(provider: String) { RadarBus.gpsStatus = "GPS desligado"; RadarBus.statusListener?.invoke() }
    override fun onProviderEnabled(provider: String) { RadarBus.gpsStatus = "aguardando GPS"; RadarBus.statusListener?.invoke() }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onDestroy() {
        RadarBus.running = false
        RadarBus.dbChanged = null
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        handler.removeCallbacksAndMessages(null)
        tts?.shutdown()
        RadarBus.gpsStatus = "GPS parado"
        RadarBus.statusListener?.invoke()
        super.onDestroy()
    }
}
