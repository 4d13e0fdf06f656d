/*
 * A check-box callback that keeps point key k in the shared selection set read by
 * DeleteConfirmAction.
 */
package br.com.quaradex.gradar

import java.util.HashSet

// Marca/desmarca o ponto k na seleção.
class SelectPointToggle(private val selPts: HashSet<String>, private val k: String) : (Boolean) -> Unit {
    override fun invoke(c: Boolean) { if (c) selPts.add(k) else selPts.remove(k) }
}
