/*
 * A deferred removal that runEdit runs for radar r, where k is the key the caller already
 * resolved.
 */
package br.com.quaradex.gradar

// Ponto do usuário (src == 2) é apagado; radar da base recebe uma correção de remoção.
class ConfirmRemoveAction(private val r: Radar, private val owner: MainActivity, private val k: String) : () -> Unit {
    override fun invoke() {
        // Only src 2 takes the user-point path, and every other src value falls through to
        // setEdit.
        if (r.src == 2) RadarBus.updateUserPoint(owner, k, null)
        else RadarBus.setEdit(owner, k, RadarEdit(true, 0.0, 0.0, RadarType.OUTRO, 0))
    }
}
