package br.com.quaradex.gradar

/** Um ponto de alerta conhecido. [okey] é a chave estável do ponto, usada nas edições. */
class Radar(
    val id: Int, val lat: Double, val lon: Double, val type: RadarType, val limit: Int,
    val user: Boolean = false, val src: Int = 0, val edited: Boolean = false, val okey: String? = null
)
