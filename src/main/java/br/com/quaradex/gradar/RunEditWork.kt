/*
 * Runs an edit's work, then posts RunEditUpdate with a script that redraws the edited markers, or
 * RunEditFailure if work throws.
 */
package br.com.quaradex.gradar

internal class RunEditWork(private val work: () -> Unit, private val activity: MainActivity, private val keys: Collection<String>, private val msg: String) : Runnable {
    override fun run() {
        var ok = false
        try {
            work()
            ok = true
        } catch (e: Exception) {
            activity.runOnUiThread(RunEditFailure(activity, e))
        }
        if (ok) {
            val db = RadarBus.db
            val types = RadarBus.filters(activity)
            val js = StringBuilder()
            for (k in keys) {
                // Each key is removed first and re-added only if RadarBus.db still holds it with a
                // type in the filters, so deleted or hidden points leave the map.
                js.append("rmK(\"").append(k).append("\");")
                val r = db?.byKey(k)
                if (r != null && r.type in types) js.append("addK(\"").append(k).append("\",")
                    .append(r.lat).append(',').append(r.lon).append(',').append(r.limit).append(",\"")
                    .append(activity.kindOf(r.type)).append("\");")
            }
            activity.runOnUiThread(RunEditUpdate(activity, js, msg))
        }
    }
}
