/*
 * Turns each position fix into an AlertState in three steps. It first tracks an average-speed
 * section between its start and end markers. It then releases announced cameras that were passed
 * or left far behind. Finally it picks the nearest enabled camera ahead within the warning
 * distance. The announced set, section fields and throttle timestamps persist between calls, so
 * update needs fixes in time order, and reset clears them.
 */
package br.com.quaradex.gradar

/**
 * Motor de alerta em distância dinâmica (~20 s de antecedência: sobe até 1 km a
 * alta velocidade, recua a 300 m em baixa), câmera mais próxima à frente, cone de 30°.
 * Anuncia uma vez, libera ao passar. Excesso avisado a cada ~6 s.
 */
class AlertEngine(var db: RadarDb) {

    var enabled = RadarType.entries.toSet()
    var minSpeedKmh = 8.0

    // distância de aviso: null = automática (base 20 s), senão fixa em metros
    var fixedDistance: Double? = null

    /**
     * Example: 90 km/h is 25 m/s × 20 s = 500 m; 30 km/h gives 167 m, raised to 300; 200 km/h
     * gives 1111 m, capped at 1000.
     */
    fun alertDistance(speedKmh: Double): Double =
        fixedDistance ?: (speedKmh / 3.6 * 20.0).coerceIn(300.0, 1000.0)

    /**
     * Ids already announced; a camera is announced once and stays here until the release loop
     * removes it.
     */
    private val announced = HashSet<Int>()
    private var lastOverspeedMs = 0L

    // --- média de velocidade em pontos (radar de trecho) ---
    private var secStartId = -1
    private var secLimit = 0
    private var secStartMs = 0L
    private var secDist = 0.0
    /**
     * NaN means there is no previous fix, so the first fix after reset adds no section distance.
     */
    private var lastLat = Double.NaN
    private var lastLon = 0.0
    private var lastSecWarnMs = 0L

    val sectionActive get() = secStartId >= 0

    fun reset() { announced.clear(); lastOverspeedMs = 0L; secStartId = -1; lastLat = Double.NaN }

    fun update(lat: Double, lon: Double, speedKmh: Double,
               heading: Double?, nowMs: Long): AlertState {
        val events = ArrayList<AlertEvent>()
        val near = db.near(lat, lon)

        // ---- trecho: distância percorrida + marcadores de início/fim ----
        if (secStartId >= 0 && !lastLat.isNaN()) {
            secDist += Geo.distance(lastLat, lastLon, lat, lon)
        }
        lastLat = lat; lastLon = lon

        // Set when a section starts on this fix, so no average is computed from a zero-length
        // interval.
        var skipSectionSpeed = false
        if (RadarType.TRECHO_INICIO in enabled) {
            for (r in near) {
                if (r.type == RadarType.TRECHO_INICIO && r.id != secStartId &&
                    Geo.distance(lat, lon, r.lat, r.lon) < 50.0) {
                    secStartId = r.id; secLimit = r.limit; secStartMs = nowMs
                    secDist = 0.0; lastSecWarnMs = nowMs
                    events.add(AlertEvent.SectionStart(r))
                    skipSectionSpeed = true; break
                }
            }
        }
        var sectionAvg: Double? = null
        if (secStartId >= 0 && !skipSectionSpeed) {
            val dt = (nowMs - secStartMs) / 1000.0
            // The average stays null for the first 5 s; for example, 600 m in 20 s gives 30 m/s,
            // which is 108 km/h.
            val avg = if (dt >= 5.0) secDist / dt * 3.6 else null
            var ended = false
            for (r in near) {
                if (r.type == RadarType.TRECHO_FIM &&
                    Geo.distance(lat, lon, r.lat, r.lon) < 50.0 && secDist > 100.0) {
                    events.add(AlertEvent.SectionEnd(avg ?: 0.0, secLimit))
                    secStartId = -1; ended = true; break
                }
            }
            if (!ended) {
                // guarda: trecho "preso" (câmera perdida) é abandonado após 1h/50km
                if (dt > 3600.0 || secDist > 50_000.0) { secStartId = -1 } else {
                    if (avg != null && secLimit > 0 && avg > secLimit &&
                        nowMs - lastSecWarnMs >= 10_000L) {
                        events.add(AlertEvent.SectionOver(avg, secLimit))
                        lastSecWarnMs = nowMs
                    }
                    sectionAvg = avg
                }
            }
        }
        val sectionLimit = if (sectionActive) secLimit else 0

        // libera câmeras já passadas / que sumiram de vista
        if (announced.isNotEmpty()) {
            val it = announced.iterator()
            while (it.hasNext()) {
                val r = db.byId(it.next())
                if (r == null) { it.remove(); continue }
                val d = Geo.distance(lat, lon, r.lat, r.lon)
                val bearing = Geo.bearing(lat, lon, r.lat, r.lon)
                // A camera counts as passed when it is more than 80 m away and more than 100° off
                // the heading, that is, behind. Any camera beyond 1500 m is dropped regardless.
                val passed = heading != null && d > 80.0 && Geo.angleDiff(heading, bearing) > 100.0
                if (passed || d > 1500.0) it.remove()
            }
        }

        // Without a heading, or below minSpeedKmh, no camera is targeted, but section events and
        // the average are still returned.
        if (heading == null || speedKmh < minSpeedKmh) {
            return AlertState(null, 0.0, false, events, sectionAvg, sectionLimit)
        }

        val maxDist = alertDistance(speedKmh)
        var target: Radar? = null
        var targetDist = Double.MAX_VALUE
        for (r in near) {
            if (r.type !in enabled) continue
            val d = Geo.distance(lat, lon, r.lat, r.lon)
            // Skipping d >= targetDist keeps the closest qualifying camera; on a tie the earlier
            // one wins.
            if (d > maxDist || d >= targetDist) continue
            // cone estreito pra longe, aberto perto
            val cone = if (d < 60.0) 75.0 else 30.0
            if (Geo.angleDiff(heading, Geo.bearing(lat, lon, r.lat, r.lon)) > cone) continue
            target = r; targetDist = d
        }
        if (target == null) return AlertState(null, 0.0, false, events, sectionAvg, sectionLimit)

        // add returns false for an id already announced, so Announce fires once per approach.
        if (announced.add(target.id)) events.add(AlertEvent.Announce(target, targetDist))

        val overspeed = target.limit > 0 && speedKmh > target.limit
        // Overspeed repeats at most every 6 s, using one timestamp shared by all cameras.
        if (overspeed && nowMs - lastOverspeedMs >= 6_000L) {
            events.add(AlertEvent.Overspeed(target, speedKmh))
            lastOverspeedMs = nowMs
        }
        return AlertState(target, targetDist, overspeed, events, sectionAvg, sectionLimit)
    }
}
