/*
 * Events that AlertEngine.update emits for one fix: camera announcements, overspeed warnings, and
 * the start, end and over-limit warnings of average-speed sections.
 */
package br.com.quaradex.gradar

sealed class AlertEvent {
    class Announce(val radar: Radar, val distance: Double) : AlertEvent()
    class Overspeed(val radar: Radar, val speedKmh: Double) : AlertEvent()
    // radar de média de velocidade (trecho)
    class SectionStart(val radar: Radar) : AlertEvent()
    class SectionEnd(val avgKmh: Double, val limit: Int) : AlertEvent()
    class SectionOver(val avgKmh: Double, val limit: Int) : AlertEvent()
}
