/*
 * Builds Portuguese voice phrases for approach, overspeed and section-average alerts from a
 * radar's type, its limit and a rounded distance.
 */
package br.com.quaradex.gradar

/** Frases de voz do radar. */
object Speech {

    /** Arredonda a distância de anúncio: de 50 em 50 m a partir de 100 m,
     *  de 10 em 10 m abaixo disso. */
    fun roundDistance(d: Double): Int =
        if (d >= 100.0) (Math.round(d / 50.0) * 50).toInt()
        else (Math.round(d / 10.0) * 10).toInt()

    /**
     * Hazards never mention a limit, and other types include one only when it is positive.
     */
    fun announce(r: Radar, d: Double): String {
        val dist = "em ${roundDistance(d)} metros"
        return if (r.type.hazard) "Atenção. ${r.type.label} $dist."
               else if (r.limit > 0) "${r.type.label} $dist. Limite ${r.limit}."
               else "${r.type.label} $dist."
    }
    fun overspeed(r: Radar): String = "Reduza. Limite ${r.limit}."
    fun sectionStart(r: Radar): String =
        if (r.limit > 0) "Radar de trecho iniciado. Limite ${r.limit}. Mantenha a média."
        else "Radar de trecho iniciado."
    /**
     * toInt truncates the average, so 79.9 is spoken as 79.
     */
    fun sectionOver(avg: Double, limit: Int): String =
        "Média ${avg.toInt()}, acima do limite $limit. Reduza."
    /**
     * The over-limit wording needs a positive limit; with limit 0 any average gives the plain
     * ending.
     */
    fun sectionEnd(avg: Double, limit: Int): String =
        if (limit > 0 && avg > limit) "Fim do trecho. Média ${avg.toInt()}, acima do limite."
        else "Fim do trecho. Média ${avg.toInt()}."
}
