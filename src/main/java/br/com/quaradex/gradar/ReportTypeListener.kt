/*
 * Turns a clicked item index into a RadarType and starts the matching next step of a report at the
 * captured position.
 */
package br.com.quaradex.gradar

import android.content.DialogInterface

internal class ReportTypeListener(private val types: Array<RadarType>, private val activity: MainActivity, private val lat: Double, private val lon: Double) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        // which indexes types directly, so the dialog items must be in this array's order.
        val t = types[which]
        when (t) {
            RadarType.PERIGO -> activity.askHazard(ReportTypeAction(activity, lat, lon))
            // End-of-stretch points have no limit and are saved at once with 0.
            RadarType.TRECHO_FIM -> activity.saveReport(lat, lon, t, 0)
            else -> activity.askLimit(ReportLimit(activity, lat, lon, t))
        }
    }
}
