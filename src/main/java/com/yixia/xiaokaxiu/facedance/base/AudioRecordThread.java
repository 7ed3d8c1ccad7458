/*
 * Checks whether the microphone can deliver audio: run opens a mono 16-bit AudioRecord, reads one
 * buffer, reports a code to the optional listener and releases the recorder. Early exits report 1
 * for an unsupported sample rate, 2 when the hardware rejects the parameters and 3 when the
 * recorder cannot be built. A finished read reports 0 if data arrived and 65537 if it did not.
 */
package com.yixia.xiaokaxiu.facedance.base;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 录音检测.
 */
public class AudioRecordThread extends Thread {
    private AudioRecord recorder = null;
    private AudioErrorListener errorListener;
    private int errorCode;
    private volatile boolean stopRequested;
    private boolean errorReported;
    private int sampleRate = 44100;
    private int bufferSize;

    public interface AudioErrorListener {
        void onAudioError(int error, String message);
    }

    public void requestStop() {
        stopRequested = true;
    }

    public void setErrorListener(AudioErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Sets the field to null after release, so a second call does nothing; any exception is
     * printed and swallowed.
     */
    public void releaseRecorder() {
        try {
            if (recorder != null) {
                // stop() throws on a recorder that never initialised; release() frees it anyway.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        stopRequested = false;
        if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 22050 && sampleRate != 44100) {
            if (this.errorListener != null) {
                this.errorListener.onAudioError(1, "sampleRate not support.");
            }
            return;
        }
        // 1.Initialize and start Record thread.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (AudioRecord.ERROR_BAD_VALUE == bufferSize) {
            if (this.errorListener != null) {
                this.errorListener.onAudioError(2, "parameters are not supported by the hardware.");
            }
            return;
        }

        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
        }

        // An exception from the constructor is swallowed above, which leaves recorder null and
        // leads here.
        if (recorder == null) {
            if (this.errorListener != null) {
                this.errorListener.onAudioError(3, "new AudioRecord failed.");
            }
            return;
        }

        // If startRecording throws, the exception is dropped and the probe read below decides the
        // outcome.
        try {
            recorder.startRecording();
        } catch (IllegalStateException ex) {
        }

        byte[] mBuffer = new byte[bufferSize];
        try {
            // 2.Read once to check whether recording works
            int length = recorder.read(mBuffer, 0, bufferSize);
            // A single positive read counts as success; zero or a negative error code from read
            // counts as failure.
            if (length > 0) {
                errorCode = 0;
            } else {
                if (!errorReported) {
                    errorCode = 65537;
                    errorReported = true;
                }
            }

            // The listener also gets the code on success, with an empty message, so a receiver
            // must treat 0 as success. If read throws, this call is skipped.
            if (this.errorListener != null) {
                this.errorListener.onAudioError(errorCode, "");
            }
        } catch (Exception e) {
        } finally {
            // 3. destroy
            requestStop();
            releaseRecorder();
        }
    }
}
