/*
 * Captures microphone PCM audio in fixed 1024-sample frames and hands each frame to native code.
 * startRecording validates the format, builds an AudioRecord and test-reads once. It then loops on
 * the caller's thread until stopRecording clears the shared volatile flag from another thread, or
 * until a read fails. Each read lands in a direct buffer, is copied into a reused byte array and
 * passed to audioBufferReady. On exit the recorder is stopped and released, and
 * notifyAudioStoppedRecording follows only a clean run.
 */
package com.yixia.videoedit.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YXAndroidAudioRecorder {
	public YXAndroidAudioRecorder() {

	}
	private static final String TAG 			= "AudioRecorder";
	// Constants
	private final int AUDIO_FRAME_SAMPLES_COUNT = 1024;
	private int m_nSampleRate = 0;
	private int m_nChannelConfig = 0;
	private int m_nAudioFormat = 0;  
	private int m_nBufferSize = 0;
	// Current status
	private volatile boolean m_bIsRecording = false;
	private AudioRecord m_audioRecorder = null;

	private native void audioBufferReady(byte[] audioBuffer, int nLength);
	private native void notifyAudioStoppedRecording();

	public boolean isRecording() {
		return m_bIsRecording;
	}
	
	/**
	 * Blocks until recording ends and returns true only when the recorder started and no fatal
	 * read error stopped the loop; an invalid channel count or sample size returns false at once.
	 */
	public boolean startRecording(int nSampleRate, int nChannelCount, int nBytesPerSample) {
		boolean bResult = false;
		Log.e(TAG, "recdev java startRecording begin samplerate:" + nSampleRate+
				"nchannelcount:"+nChannelCount+"bytespersample:"+nBytesPerSample);

		if (nChannelCount < 1 || nChannelCount > 2) {
			Log.e(TAG, "invalid channel count. 1(mono) or 2(stereo) supported only"); 
		}
		else if (nBytesPerSample != 2 && nBytesPerSample != 4) {
			Log.e(TAG, "invalid bytes per sample, 2(16 bit) or 4(float) supported only");
		}
		else {
			// Set channels
			if (nChannelCount == 1) {
				m_nChannelConfig = AudioFormat.CHANNEL_IN_MONO;
			}
			else if (nChannelCount == 2) {
				m_nChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
			}
			this.m_nSampleRate = nSampleRate;
			// Set audio format
			if (nBytesPerSample == 2) {
				m_nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
			}
			else if (nBytesPerSample == 4) {
				
				m_nAudioFormat = AudioFormat.ENCODING_PCM_FLOAT ;
			}
			// Create recorder
			int nSystemMinBufferSize = AudioRecord.getMinBufferSize(this.m_nSampleRate, m_nChannelConfig, m_nAudioFormat);
			// For example, stereo 16-bit gives 1024 * 2 * 2 = 4096 bytes, the size of every read
			// and of the copy array.
			m_nBufferSize = AUDIO_FRAME_SAMPLES_COUNT * nChannelCount * nBytesPerSample;
			byte[] audioBytes = new byte[m_nBufferSize];
			// Reads go through a direct buffer, which takes float samples as well as 16-bit ones.
			ByteBuffer audioBuffer = ByteBuffer.allocateDirect(m_nBufferSize);
			// The recorder's own buffer must hold at least one full frame, so a smaller system
			// minimum is raised to the frame size.
			if(nSystemMinBufferSize < m_nBufferSize){
				nSystemMinBufferSize = m_nBufferSize;
			}
			Log.e(TAG, "recdev java startRecording : m_nBuufferSize: " + m_nBufferSize + 
					"minbuffersize: " + nSystemMinBufferSize);
			m_audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.m_nSampleRate, 
							m_nChannelConfig, m_nAudioFormat,nSystemMinBufferSize);
			// Test the recorder
			try {
				// Start
				m_audioRecorder.startRecording();
				// Test for error
				int nTestRead = m_audioRecorder.read(audioBuffer, m_nBufferSize);
				if (nTestRead == AudioRecord.ERROR_INVALID_OPERATION || 
						nTestRead == AudioRecord.ERROR_BAD_VALUE) {
					throw new Exception();
				}
				// Looks ok
				bResult = true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "recdev m_audioRecorder.startRecording() failed");
			}
			// Update status
			if (bResult) {m_bIsRecording = true;									}
			// Send data to caller
			while (m_bIsRecording) {
				int nBufferRead = m_audioRecorder.read(audioBuffer, m_nBufferSize);
				// Process stream
				if (nBufferRead > 0) {
					// get advances the position by the bytes copied; rewinding is needed because
					// read writes at the current position, so the next read would otherwise start
					// past the old data.
					audioBuffer.get(audioBytes, 0, nBufferRead);
					((Buffer) audioBuffer).rewind();
					audioBufferReady(audioBytes, nBufferRead);
					continue;
				}
				else if (nBufferRead == AudioRecord.ERROR_INVALID_OPERATION) {
					Log.e(TAG, "recdev1 recorder isn't properly initialized");
					// Clearing bResult makes the caller get false and suppresses the stopped
					// notification.
					bResult = false;
					break;
				}
				else if (nBufferRead == AudioRecord.ERROR_BAD_VALUE) {
					Log.e(TAG, "recdev1 the parameters don't resolve to valid data and indexes");
					bResult = false;
					break;
				}
				else if (nBufferRead == AudioRecord.ERROR)  {
					// A generic error or a zero-byte read is not fatal: the loop sleeps 5 ms and
					// reads again.
					Log.e(TAG, "recdev1 other error");
				}
				// Throttle
				try {Thread.sleep(5);} catch (Exception e) {e.printStackTrace();	}
			}
			// Release resources
			if (m_audioRecorder != null) {
				// Update state
				m_bIsRecording = false;
				// Close
				try {
					if (m_audioRecorder != null) {
						m_audioRecorder.stop();
					}
				} catch (Exception e) {
					Log.e(TAG, "recdev recorder stop failed");
					e.printStackTrace();
				} finally {
					m_audioRecorder.release();
				}
				m_audioRecorder = null;
			}
			// Notify
			if (bResult) {
				notifyAudioStoppedRecording();
			}		
		}
		// Done
		return bResult;
	}
	/**
	 * Only clears the flag; the recording thread notices on its next pass and releases the
	 * recorder itself, so this returns before capture has stopped.
	 */
	public void stopRecording() {
		m_bIsRecording = false;
	}
}
