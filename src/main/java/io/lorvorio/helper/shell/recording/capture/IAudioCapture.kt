package io.lorvorio.helper.shell.recording.capture

import java.nio.ByteBuffer

/** One running PCM source: 16 kHz, mono, 16-bit. */
internal interface IAudioCapture {
    /** True while the system feeds this client silence, e.g. because another capture has priority. */
    val isCaptureSilenced: Boolean

    /** Fills [buffer] from position 0 and returns the bytes read, or a negative AudioRecord error. */
    fun read(buffer: ByteBuffer): Int

    fun stop()
}
