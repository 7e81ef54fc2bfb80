/*
 * In-process recording for RNMebotLongRecorderModule on top of audio.AudioRecordManager. Its
 * start never throws: a recording that cannot start is only logged.
 */
package audiorecord;

import android.util.Log;

import audio.AudioDataListener;

public class AudioRecordManager {
    private static final String TAG = "AudioRecordManager";
    /**
     * One underlying recorder per wrapper, so start, pause, resume and stop all reach the same
     * AudioRecord and reader thread.
     */
    private final audio.AudioRecordManager recorder = new audio.AudioRecordManager();

    public void setListener(AudioRecordListener listener) {
        // Adapts the listener to the other interface; these callbacks run on the reader thread,
        // once per chunk.
        recorder.setListener(new AudioDataListener() {
            @Override
            public void onAudioData(byte[] data) {
                listener.onData(data);
            }

            @Override
            public void onLevelChanged(double level) {
                listener.onVolume(level);
            }

            @Override
            public void onElapsedChanged(double elapsedSeconds) {
                // Elapsed comes in seconds and goes out in milliseconds: 2.5 becomes 2500.0.
                listener.onDuration(elapsedSeconds * 1000);
            }
        });
    }

    public void start(String filePath, long totalDuration) {
        try {
            recorder.start(filePath, totalDuration);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to start recording", e);
        }
    }

    public void pause() {
        recorder.pause();
    }

    public void resume() {
        recorder.resume();
    }

    public void stop() {
        recorder.stop();
    }
}
