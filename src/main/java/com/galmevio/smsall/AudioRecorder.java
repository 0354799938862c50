/*
 * One instance records once: start configures and starts its MediaRecorder, and stop releases it,
 * after which it cannot be used again.
 */
package com.galmevio.smsall;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into a 3GP file: path is relative to external storage and has no
 * extension (e.g. "/SMSAll/ONE2ONE/SMSAll_Audio/Audio-12" records Audio-12.3gp there).
 */
public class AudioRecorder {

	final MediaRecorder recorder = new MediaRecorder();
	public final String path;

	public AudioRecorder(String path) {
		this.path = sanitizePath(path);
	}

	private String sanitizePath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		// Any dot in the path, even in a folder name, counts as an extension: "/a.b/c" stays as it
		// is.
		if (!path.contains(".")) {
			path += ".3gp";
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
	}

	/**
	 * Starts recording; a recorder that cannot start leaves Constants.recording_started false.
	 */
	public void start() {
		try {
			File directory = new File(path).getParentFile();
			if (!directory.exists() && !directory.mkdirs()) {
				throw new IOException("Path to file could not be created.");
			}
			// MediaRecorder needs this order: source, then format, then encoder, then output file,
			// then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			Constants.recording_started = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the recorder.
	 */
	public void stop() throws IOException {
		Constants.recording_started = false;
		try {
			recorder.stop();
		} finally {
			// release runs even when stop throws, as it can when stop follows start too soon, so
			// the microphone is freed either way.
			recorder.release();
		}
	}
}
