/*
 * Result of one update: the closest camera ahead, its distance, the overspeed flag, and section
 * data.
 */
package br.com.quaradex.gradar

class AlertState(
    val target: Radar?,
    val distance: Double,
    val overspeed: Boolean,
    val events: List<AlertEvent>,
    val sectionAvg: Double? = null,  // média do trecho em andamento, se houver
    val sectionLimit: Int = 0
)
