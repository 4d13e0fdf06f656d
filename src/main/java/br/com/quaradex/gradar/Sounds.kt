/*
 * Synthesizes alert tones as 16-bit mono PCM at 22050 Hz and plays each one on its own background
 * thread through a static AudioTrack. build joins tone and silence segments for each kind. The
 * result is cached per kind, and play and durationMs share that cache under its lock, so whichever
 * is called first builds the samples.
 */
package br.com.quaradex.gradar

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Gera/reproduz os tons de alerta em memória (sem arquivos nem biblioteca):
 * - ATTENTION: dois tons descendentes
 * - TICK: tom seco curto
 * - TICK_OVER: tom seco com repetição
 * - PASS: ding grave→agudo
 * - OVER: três tons agudos curtos
 */
object Sounds {
    enum class Kind { ATTENTION, TICK, TICK_OVER, PASS, OVER }
    /**
     * Accessed only inside synchronized(cache), because play reads it from new threads.
     */
    private val cache = HashMap<Kind, ShortArray>()

    private fun tone(out: MutableList<Short>, f1: Double, f2: Double, ms: Int, decay: Double, amp: Double) {
        val rate = 22050
        // Sample count from the duration; e.g. 130 ms gives 130*22050/1000 = 2866 samples after
        // integer division.
        val n = ms * rate / 1000
        for (i in 0 until n) {
            val t = i.toDouble() / rate
            // Linear sweep from f1 toward f2 across the segment; equal values give a steady pitch.
            val f = f1 + (f2 - f1) * i / n
            // Rises linearly over the first 88 samples (about 4 ms) so the tone starts without a
            // click, then decays exponentially at decay per second.
            val env = minOf(1.0, i / 88.2) * exp(-decay * t)
            // Adds a second harmonic at 0.35 and divides by 1.35, so the peak stays within ±1
            // before scaling.
            val s = (sin(2.0 * PI * f * t) + 0.35 * sin(4.0 * PI * f * t)) / 1.35
            // With amp at most 1.0, the product stays inside the Short range.
            out.add((s * env * amp * Short.MAX_VALUE).toInt().toShort())
        }
    }

    private fun silence(out: MutableList<Short>, ms: Int) {
        repeat(ms * 22050 / 1000) { out.add(0) }
    }

    private fun build(k: Kind): ShortArray {
        val o = ArrayList<Short>()
        when (k) {
            Kind.ATTENTION -> {
                tone(o, 988.0, 988.0, 380, 4.0, 0.95)
                tone(o, 784.0, 784.0, 520, 3.0, 0.95)
            }
            Kind.TICK -> tone(o, 1400.0, 1400.0, 130, 6.0, 1.0)
            Kind.TICK_OVER -> {
                tone(o, 2000.0, 2000.0, 110, 5.0, 1.0); silence(o, 70)
                tone(o, 2000.0, 2000.0, 110, 5.0, 1.0)
            }
            Kind.PASS -> tone(o, 700.0, 1600.0, 750, 1.2, 1.0)
            Kind.OVER -> repeat(3) { tone(o, 1800.0, 1800.0, 120, 4.0, 1.0); silence(o, 80) }
        }
        return o.toShortArray()
    }

    fun play(k: Kind, volume: Int) {
        Thread {
            try {
                // The build runs inside the lock, so two first plays of the same kind build it
                // only once.
                val pcm = synchronized(cache) { cache.getOrPut(k) { build(k) } }
                val track = android.media.AudioTrack.Builder()
                    .setAudioAttributes(
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        android.media.AudioFormat.Builder()
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(22050)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.size * 2)
                    .build()
                // Static mode needs the whole buffer written before play; its size is pcm.size*2
                // bytes because each sample is 16 bits.
                track.write(pcm, 0, pcm.size)
                track.setVolume(volume.coerceIn(0, 100) / 100f)
                track.play()
                // Waits the tone length plus 150 ms before release so playback is not cut short;
                // e.g. 2866 samples give 129+150 = 279 ms.
                Thread.sleep(pcm.size * 1000L / 22050 + 150)
                track.release()
            } catch (e: Exception) { /* silencioso */ }
        }.start()
    }

    /** Duração real do tom em ms. */
    fun durationMs(k: Kind): Long {
        val pcm = synchronized(cache) { cache.getOrPut(k) { build(k) } }
        // Whole milliseconds from the sample count; the 150 ms tail that play waits is not
        // included.
        return pcm.size * 1000L / 22050
    }
}
