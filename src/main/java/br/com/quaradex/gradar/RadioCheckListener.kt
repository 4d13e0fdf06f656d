/*
 * Stores, for one radio button of a group, its mapped Int in preferences once that button is
 * selected.
 */
package br.com.quaradex.gradar

import android.widget.CompoundButton

// Ao ficar marcado, grava o valor correspondente (values[i]) na chave de prefs.
class RadioCheckListener(
    private val owner: MainActivity,
    private val key: String,
    private val values: IntArray,
    private val i: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(b: CompoundButton, c: Boolean) {
        // Unchecks are ignored because the newly checked button writes its own value:
        // values=[40,60] with i=1 stores 60.
        if (c) owner.prefs.edit().putInt(key, values[i]).apply()
    }
}
