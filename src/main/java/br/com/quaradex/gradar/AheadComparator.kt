/*
 * Orders radar-distance pairs nearest first by comparing the Double distances.
 */
package br.com.quaradex.gradar

import java.util.Comparator

// Ordena pela distância.
class AheadComparator : Comparator<Pair<Radar, Double>> {
    override fun compare(a: Pair<Radar, Double>, b: Pair<Radar, Double>) = a.second.compareTo(b.second)
}
