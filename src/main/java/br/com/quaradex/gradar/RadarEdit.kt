/*
 * Immutable record of one radar edit: delete flag, position, type, limit.
 */
package br.com.quaradex.gradar

class RadarEdit(val del: Boolean, val lat: Double, val lon: Double, val type: RadarType, val limit: Int)
