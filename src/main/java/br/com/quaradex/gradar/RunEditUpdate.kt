/*
 * Runs on the UI thread after an edit succeeds: notifies dbChanged, clears MainActivity's cached
 * cell and JSON, patches the map with the script when it is ready, then refreshes the status and
 * shows the message.
 */
package br.com.quaradex.gradar

import android.widget.Toast

internal class RunEditUpdate(private val activity: MainActivity, private val js: StringBuilder, private val msg: String) : Runnable {override fun run() { RadarBus.dbChanged?.invoke(); activity.lastCell = Long.MIN_VALUE; activity.cachedJson = null; activity.mapDbVersion = RadarBus.db; if (activity.mapReady) activity.map.evaluateJavascript(js.toString(), null); activity.refreshStatus(); Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() } }
