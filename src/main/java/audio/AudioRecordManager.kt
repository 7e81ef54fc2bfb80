/*
 * Records 16 kHz mono 16-bit PCM from the microphone with AudioRecord. A reader thread writes each
 * chunk to the file at filePath and hands it to the listener with its level (dB from the chunk's
 * RMS against 16-bit full scale, -160 for silence) and the elapsed time: the totalDuration already
 * recorded plus the audio read since start, so pauses do not count. start throws when the file
 * cannot be opened or the microphone cannot record.
 */
package audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.UncheckedIOException
import kotlin.math.log10
import kotlin.math.sqrt

class AudioRecordManager {
    private var listener: AudioDataListener? = null
    @Volatile
    private var audioRecord: AudioRecord? = null
    @Volatile
    private var paused = false
    private var readerThread: Thread? = null

    fun setListener(listener: AudioDataListener) {
        this.listener = listener
    }

    fun start(filePath: String, totalDuration: Long) {
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING),
            BYTES_PER_SECOND / 10,
        )
        val output = try {
            FileOutputStream(filePath)
        } catch (e: IOException) {
            throw UncheckedIOException("Cannot open $filePath", e)
        }
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, ENCODING, bufferSize)
        if (record.state == AudioRecord.STATE_INITIALIZED) {
            record.startRecording()
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            output.close()
            throw IllegalStateException("The microphone cannot record")
        }
        paused = false
        audioRecord = record
        readerThread = Thread({ readLoop(record, output, bufferSize, totalDuration) }, "audio-record").apply { start() }
    }

    private fun readLoop(record: AudioRecord, output: OutputStream, bufferSize: Int, totalDuration: Long) {
        val buffer = ByteArray(bufferSize)
        var recordedBytes = 0L
        output.use {
            while (audioRecord === record) {
                if (paused) {
                    Thread.sleep(PAUSE_POLL_MS)
                    continue
                }
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) {
                    continue
                }
                val chunk = buffer.copyOf(read)
                output.write(chunk)
                recordedBytes += read
                listener?.onAudioData(chunk)
                listener?.onLevelChanged(levelDb(chunk))
                listener?.onElapsedChanged((totalDuration + recordedBytes * 1000 / BYTES_PER_SECOND) / 1000.0)
            }
        }
    }

    private fun levelDb(chunk: ByteArray): Double {
        var sum = 0.0
        for (i in 0 until chunk.size - 1 step 2) {
            val sample = (chunk[i].toInt() and 0xff) or (chunk[i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val rms = sqrt(sum / (chunk.size / 2))
        return if (rms > 0) 20 * log10(rms / 32767) else -160.0
    }

    fun pause() {
        paused = true
        audioRecord?.stop()
    }

    fun resume() {
        audioRecord?.startRecording()
        paused = false
    }

    fun stop() {
        val record = audioRecord ?: return
        audioRecord = null
        readerThread?.join()
        record.stop()
        record.release()
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val BYTES_PER_SECOND = SAMPLE_RATE * 2
        private const val PAUSE_POLL_MS = 20L
    }
}
