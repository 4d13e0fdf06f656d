/*
 * A check-box callback that keeps edit key k in the shared set read by RestoreEditsAction.
 */
package br.com.quaradex.gradar

import java.util.HashSet

// Marca/desmarca a correção k na seleção.
class SelectEditToggle(private val selEd: HashSet<String>, private val k: String) : (Boolean) -> Unit {
    override fun invoke(c: Boolean) { if (c) selEd.add(k) else selEd.remove(k) }
}
