/*
 * Restores r by removing its edit through runEdit; a null okey becomes an empty key.
 */
package br.com.quaradex.gradar

internal class RestoreRadarAction(private val r: Radar, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val k = r.okey ?: ""
        activity.runEdit(listOf(k), "Radar restaurado", RemoveEditAction(activity, k))
    }
}
