/*
 * Classifies alert points into fixed categories with display labels, parses free-text CSV type
 * names by prefix, and marks which categories are road hazards.
 */
package br.com.quaradex.gradar

enum class RadarType(val label: String) {
    FIXO("Radar fixo"),
    MOVEL("Radar móvel"),
    SEMAFORO_RADAR("Semáforo com radar"),
    SEMAFORO_CAMERA("Semáforo com câmera"),
    POLICIA("Polícia Rodoviária"),
    LOMBADA("Lombada eletrônica"),
    PERIGO("Ponto perigoso"),
    TRECHO_INICIO("Início de radar de trecho"),
    TRECHO_FIM("Fim de radar de trecho"),
    BURACO("Buraco na pista"),
    ESCORREGADIA("Pista escorregadia"),
    OLEO("Óleo na pista"),
    LOMBADA_FISICA("Lombada"),
    REDUTOR("Redutor de velocidade elevado"),
    OUTRO("Ponto de alerta");

    /**
     * True for road-condition hazards; Speech.announce then prefixes "Atenção." and never speaks a
     * limit for them.
     */
    val hazard get() = this == PERIGO || this == BURACO || this == ESCORREGADIA ||
            this == OLEO || this == LOMBADA_FISICA || this == REDUTOR

    companion object {
        fun fromCsv(raw: String): RadarType {
            // Trimming and lowercasing make matching case-insensitive, but accents are kept, so
            // accented and unaccented spellings are both listed.
            val t = raw.trim().lowercase()
            return when {
                t.startsWith("radar fixo") -> FIXO
                t.startsWith("radar movel") || t.startsWith("radar móvel") -> MOVEL
                t.startsWith("semaforo com radar") || t.startsWith("semáforo com radar") -> SEMAFORO_RADAR
                t.startsWith("semaforo com camera") || t.startsWith("semáforo com câmera") -> SEMAFORO_CAMERA
                t.startsWith("policia") || t.startsWith("polícia") -> POLICIA
                // Must come before the exact "lombada" test and the generic "lombada" prefix; e.g.
                // "Lombada eletrônica" lowercases to text starting with "lombada eletr" and maps
                // to LOMBADA.
                t.startsWith("lombada eletr") -> LOMBADA
                // Only the bare word or the "física" form means the physical bump; any other
                // "lombada…" text falls through to LOMBADA below.
                t == "lombada" || t.startsWith("lombada fisica") || t.startsWith("lombada física") -> LOMBADA_FISICA
                t.startsWith("buraco") -> BURACO
                t.startsWith("pista escorregadia") -> ESCORREGADIA
                t.startsWith("oleo") || t.startsWith("óleo") -> OLEO
                t.startsWith("redutor") -> REDUTOR
                t.startsWith("lombada") -> LOMBADA
                // Unmatched text, including an empty string, ends in OUTRO.
                t.startsWith("ponto perigoso") || t.startsWith("perigo") -> PERIGO
                t.startsWith("trecho inicio") || t.startsWith("trecho início") ||
                    t.startsWith("inicio de trecho") || t.startsWith("início de trecho") -> TRECHO_INICIO
                t.startsWith("trecho fim") || t.startsWith("fim de trecho") -> TRECHO_FIM
                else -> OUTRO
            }
        }
    }
}
