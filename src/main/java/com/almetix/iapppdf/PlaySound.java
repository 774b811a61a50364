/*
 * Wraps two playback paths: a streaming AudioTrack for raw 16-bit stereo PCM bytes, and a
 * caller-supplied MediaPlayer for audio files. The constructor decides which path works. The
 * no-argument one creates only the AudioTrack, and the MediaPlayer one stores only the player.
 * play(String), pause, continuePlay, stop and getPosition therefore need the second constructor.
 * pause toggles between pausing and resuming through the paused flag and the saved position, and
 * continuePlay seeks back to that saved position before restarting.
 */
package com.almetix.iapppdf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class PlaySound {
	private static final String TAG = "PlaySound";
	private int duration = 0;
	private MediaPlayer mediaPlayer;
	private int position = 0;
	private Boolean paused = false;

	private AudioTrack audioTrack;
	private int bufferSize;

	public PlaySound() {
		bufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// The track is in stream mode and is created once here, then reused by every play(byte[])
		// call.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
	}

	public boolean play(byte[] soundData) {
		boolean isPlay = false;
		if (audioTrack != null) {
			// In stream mode the track starts and then plays data as write delivers it; write
			// blocks until the whole array has been queued.
			audioTrack.play();
			audioTrack.write(soundData, 0, soundData.length);
			isPlay = true;
		}

		return isPlay;

	}


	public PlaySound(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	public boolean play(String fileName) {
		File musicFile = new File(fileName);
		if (musicFile.exists()) {
			// reset returns the player to its idle state, so a new data source can be set even
			// after an earlier file played.
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(fileName);
				mediaPlayer.prepare();
				mediaPlayer.start();
				// Duration is in milliseconds; getTotalTime divides by 1000, so 125400 ms reports
				// 125 seconds.
				duration = mediaPlayer.getDuration();

				return true;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException==" + e.toString());
			} catch (SecurityException e) {
				Log.e(TAG, "SecurityException==" + e.toString());
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException==" + e.toString());
			} catch (IOException e) {
				Log.e(TAG, "IOException==" + e.toString());
			}
		}
		// Reached when the file does not exist or one of the caught exceptions was thrown.
		return false;
	}

	public class playlistener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();
			paused = false;
		}
	}

	public Boolean pause() {

		if (mediaPlayer != null) {
			// A call made while paused restarts playback and returns false. Otherwise the flag
			// becomes true even if nothing was playing, so the next call starts the player.
			if (paused) {
				mediaPlayer.start();
				paused = false;
			} else {
				boolean p = mediaPlayer.isPlaying();
				Log.d("Kevin", "mediaPlayer.isPlaying() : " + p);
				if (p) {
					Log.d("Kevin", "pauseSound1");
					position = mediaPlayer.getCurrentPosition();
					mediaPlayer.pause();
				}
				paused = true;
			}

			return paused;
		} else {
			return false;
		}
	}

	public void continuePlay() {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
			Log.d("bb", "position=" + position);
			mediaPlayer.start();
			paused = false;
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			paused = false;
		}
	}

	public int getTotalTime() {
		return this.duration / 1000;
	}

	public int getPosition() {
		if (mediaPlayer.isPlaying()) {
			position = mediaPlayer.getCurrentPosition();
		}

		return this.position;
	}
}
