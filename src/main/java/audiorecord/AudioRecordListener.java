/*
 * Receives what AudioRecordManager records: the level in dB, the elapsed time in milliseconds and
 * each PCM chunk.
 */
package audiorecord;

public interface AudioRecordListener {
    void onVolume(double db);

    void onDuration(double ms);

    void onData(byte[] bytes);
}
