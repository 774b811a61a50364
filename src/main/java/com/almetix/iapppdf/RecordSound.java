/*
 * Records microphone audio in two ways. start(String), stop, pause and start() drive a
 * MediaRecorder that writes an AMR narrow-band file, and getAmplitude reads its peak level.
 * startRecord and stopRecord drive an AudioRecord that captures 22050 Hz stereo 16-bit PCM on a
 * background thread. That thread collects the bytes in memory, updates amplitudeEMA for each
 * buffer, and publishes the result through getRawData once capture ends. It reports the outcome to
 * the Handler given in the constructor as a message with what set to 7 or 8.
 */
package com.almetix.iapppdf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RecordSound {
	private MediaRecorder mediaRecorder = null;
	private Handler handler;
	private static final double smoothingFactor = 0.6;
	private double amplitudeEMA = 0;

	private int audioSource = MediaRecorder.AudioSource.MIC;
	public static int sampleRateInHz = 22050;
	private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public static int channels = 2;
	public static int bitSample=16;
	private int bufferSizeInBytes = 0;
	private AudioRecord audioRecord;
	/**
	 * volatile so that the worker thread sees the false written by stopRecord and leaves its read
	 * loop.
	 */
	private volatile boolean recording = false;
	private static String fileName = "";
	private static String tempName = ""; 
	private byte[] rawData = null;

	public RecordSound(Handler handler) {
		this.handler = handler;
	}

	public void start(String fileName) {
		// The recorder is reused across calls; it is set back to null on failure or stop, so the
		// next start builds a new one.
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}
		// MediaRecorder needs its source, then output format, then encoder, then output file
		// before prepare; calling these out of order throws IllegalStateException.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(fileName);

		try {
			mediaRecorder.prepare();
			mediaRecorder.start();

			Log.d("bb", "startstart");
            
			amplitudeEMA = 0;
		} catch (IllegalStateException e) {
			System.out.print(e.getMessage());
			mediaRecorder.release();
			mediaRecorder = null;
		} catch (IOException e) {
			System.out.print(e.getMessage());
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public void stop() {
		if (mediaRecorder != null) {
			Log.d("bb", "start stop");
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public void pause() {
		if (mediaRecorder != null) {
			// Below API level N there is no pause on MediaRecorder, so stop is called instead;
			// start() likewise calls start there in place of resume.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mediaRecorder.pause();
			} else {
				mediaRecorder.stop();
			}
		}
	}

	public void start() {
		if (mediaRecorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mediaRecorder.resume();
			} else {
				mediaRecorder.start();
			}
		}
	}

	public double getAmplitude() {
		if (mediaRecorder != null)
			return (mediaRecorder.getMaxAmplitude() / 2700.0);
		else
			return 0;
	}

	public double getAmplitudeEMA() {
		return this.amplitudeEMA;
	}
	public void startRecord(String strFileName) {
		amplitudeEMA = 0;
		fileName = strFileName;
		initAudioRecord();
		if (audioRecord != null) {
			// The flag is set before the worker thread starts, so the thread's read loop runs from
			// its first check.
			recording = true;
			new Thread(new RecordTask()).start();
		}
	}

	public void stopRecord() {
		if (audioRecord != null) {
			// Clearing the flag ends the read loop; the worker releases the recorder once read
			// returns.
			recording = false;
		}
	}
	
	public byte[] getRawData(){
		return rawData;
	}

	private void initAudioRecord() {
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);
	}

	class RecordTask implements Runnable {
		@Override
		public void run() {
			try {
				audioRecord.startRecording();
				// If startRecording leaves the recorder stopped, nothing is read; the recorder is
				// released and what 7 is sent.
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
					Log.d("bb", "this is not recording");
					audioRecord.release();
					audioRecord = null;
					Message message = new Message();
					message.what = 7;
					handler.sendMessage(message);
				} else {
					// This blocks until stopRecord clears the flag, so rawData is already set when
					// the release and the what 8 message follow.
					writeRecordedData();
					audioRecord.release();
					audioRecord = null;
					Log.d("bb", "record over");
					Message message = new Message();
					message.what = 8;
					handler.sendMessage(message);
				}

			} catch (Exception e) {
				System.out.println("====Exception:" + e.getMessage());
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}
				Message message = new Message();
				message.what = 7;
				handler.sendMessage(message);
			}
		}
	}

	private void writeRecordedData() {
		// One read fills at most the minimum buffer size computed in initAudioRecord.
		byte[] audiodata = new byte[bufferSizeInBytes];
		// Cleared first so that getRawData returns null while capture is running.
		rawData = null;
		int readsize = 0;
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
			while (recording) {
				readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
				int sum = 0;
				// Sums the squares of every byte in the buffer, each treated as a signed value
				// from -128 to 127.
				for (int j = 0; j < audiodata.length; j++) {
					sum += audiodata[j] * audiodata[j];
				}
				// The sum is divided by the byte count and a fixed constant, truncated, made
				// non-negative and halved by the shift. For example, 688000 over 1000 bytes gives
				// 688 / 344 = 2, and 2 >> 1 = 1.
				amplitudeEMA = Math.abs((int)((float) sum / readsize / 344.0f)) >> 1;
				
				// Only ERROR_INVALID_OPERATION is filtered out before readsize bytes are appended.
				if (AudioRecord.ERROR_INVALID_OPERATION != readsize) {
					bout.write(audiodata, 0, readsize);
				}
			}
			bout.close();
			// close has no effect on a ByteArrayOutputStream, so toByteArray still returns every
			// byte collected.
			rawData=bout.toByteArray();
			Log.d("bb", "record end ");
			
			if (rawData != null)
				Log.d("bb", "rawData : " + rawData);
		} catch (IOException e) {
			Log.e("bb", e.toString());
		}
	}
}
