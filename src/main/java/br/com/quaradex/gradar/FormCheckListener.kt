/*
 * Persists a toggle's checked state under one preference key, then forwards the state to an
 * optional callback.
 */
package br.com.quaradex.gradar

import android.widget.CompoundButton

// Grava o booleano em prefs e, se houver, repassa o valor ao callback `after`.
class FormCheckListener(
    private val owner: MainActivity,
    private val key: String,
    private val after: ((Boolean) -> Unit)?,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(b: CompoundButton, c: Boolean) {
        owner.prefs.edit().putBoolean(key, c).apply()
        // This runs after apply(), so a callback that reads prefs already sees the new value in
        // memory.
        after?.invoke(c)
    }
}
