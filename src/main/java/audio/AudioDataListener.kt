/*
 * Receives what AudioRecordManager records: each PCM chunk, its level in dB and the elapsed
 * recording time in seconds.
 */
package audio

interface AudioDataListener {
    fun onAudioData(data: ByteArray)

    fun onLevelChanged(level: Double)

    fun onElapsedChanged(elapsedSeconds: Double)
}
