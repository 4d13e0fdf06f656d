/*
 * Gives each RadarType a fixed name for CSV text, in plain letters without accents. The when lists
 * every constant and has no else, so adding a constant to RadarType stops compilation here until
 * it gets a name.
 */
package br.com.quaradex.gradar

/** Nome CSV canônico do tipo. */
fun RadarType.csvName(): String = when (this) {
    RadarType.FIXO -> "Radar Fixo"
    RadarType.MOVEL -> "Radar Movel"
    RadarType.SEMAFORO_RADAR -> "Semaforo com Radar"
    RadarType.SEMAFORO_CAMERA -> "Semaforo com Camera"
    RadarType.POLICIA -> "Policia Rodoviaria"
    RadarType.LOMBADA -> "Lombada Eletronica"
    RadarType.PERIGO -> "Ponto Perigoso"
    RadarType.TRECHO_INICIO -> "Trecho Inicio"
    RadarType.TRECHO_FIM -> "Trecho Fim"
    RadarType.BURACO -> "Buraco na Pista"
    RadarType.ESCORREGADIA -> "Pista Escorregadia"
    RadarType.OLEO -> "Oleo na Pista"
    RadarType.LOMBADA_FISICA -> "Lombada Fisica"
    RadarType.REDUTOR -> "Redutor Elevado"
    RadarType.OUTRO -> "Ponto de Alerta"
}
