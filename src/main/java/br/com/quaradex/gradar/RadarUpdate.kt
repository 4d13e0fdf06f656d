/*
 * Snapshot of position, speed, accuracy, optional alert state and heading.
 */
package br.com.quaradex.gradar

class RadarUpdate(
    val lat: Double, val lon: Double, val speedKmh: Double, val accuracy: Float,
    val state: AlertState?,
    /** Direção de deslocamento em graus, ou null quando desconhecida. */
    val heading: Double? = null
)
