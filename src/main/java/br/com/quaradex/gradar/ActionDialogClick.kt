/*
 * Runs the clicked item's action; index 0 does nothing and index w runs actions[w - 1].
 */
package br.com.quaradex.gradar

import android.content.DialogInterface

internal class ActionDialogClick(private val actions: ArrayList<Pair<String, () -> Unit>>) : DialogInterface.OnClickListener {override fun onClick(di: DialogInterface?, w: Int) { if (w > 0) actions[w - 1].second.invoke() } }
