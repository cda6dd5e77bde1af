/*
 * Stand-in for the device's audio playback capture, the recorder of what the phone plays. On a
 * device, an AudioRecord.Builder given an AudioPlaybackCaptureConfiguration registers an audio
 * policy with the system's audio service, which Robolectric does not have. This shadow of
 * AudioRecord.Builder (listed in robolectric.properties) builds a plain AudioRecord of the asked
 * format and buffer size instead, and feeds it, through Robolectric's ShadowAudioRecord, with PCM
 * of a 440 Hz tone in real time on the app's clock: a read returns once the app's clock has reached
 * the end of the samples it asks for. catchUp() lets the Device stand-in wait for the reader,
 * also for its first read once the recording has started.
 */
package com.ixverix.stubs;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(AudioRecord.Builder.class)
public class ShadowPlaybackCapture {
	private static final Map<AudioRecord, Tone> tones = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Tone>());

	/** false: the phone cannot capture what it plays; build() then throws, as on such a phone. */
	private static boolean supported = true;

	@RealObject
	private AudioRecord.Builder builder;

	/** false: the next recorders cannot be built, until the app's next start. */
	public static void setSupported(boolean supported) {
		ShadowPlaybackCapture.supported = supported;
	}

	@Implementation
	protected AudioRecord buildAudioPlaybackCaptureRecord() {
		if (!supported) throw new UnsupportedOperationException("Cannot create AudioRecord");
		AudioFormat format = ReflectionHelpers.getField(builder, "mFormat");
		int size = ReflectionHelpers.getField(builder, "mBufferSizeInBytes");
		AudioRecord record = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(size).build();
		tones.put(record, new Tone(record, format.getSampleRate()));
		ShadowAudioRecord.setSourceProvider(tones::get);
		return record;
	}

	/**
	 * Stops the readers of recordings made by an earlier run of the app, as its process would be
	 * gone; the Device stand-in calls it when the app starts.
	 */
	static void forgetRecordings() {
		supported = true;
		synchronized (tones) {
			for (Tone tone : tones.values()) {
				Thread reader = tone.reader;
				if (reader != null) reader.interrupt();
			}
			tones.clear();
		}
	}

	/**
	 * Waits (up to 100 ms) while a recording has samples due that its reader has not taken yet.
	 * True if the reader took some meanwhile.
	 */
	static boolean catchUp() {
		List<Tone> live;
		synchronized (tones) {
			live = new ArrayList<>(tones.values());
		}
		boolean progressed = false;
		for (Tone tone : live) {
			long before = tone.delivered;
			long deadline = System.currentTimeMillis() + 100;
			while (!tone.settled() && System.currentTimeMillis() < deadline) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return progressed;
				}
			}
			progressed |= tone.delivered != before;
		}
		return progressed;
	}

	/** 16-bit mono PCM of a 440 Hz tone, paced by the app's clock from the first read. */
	private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
		private final AudioRecord record;
		private final int rate;
		private final Application app = RuntimeEnvironment.getApplication();
		private long startMs = -1;
		private volatile Thread reader;
		volatile long delivered;
		volatile boolean waiting;
		volatile long dueMs;

		Tone(AudioRecord record, int rate) {
			this.record = record;
			this.rate = rate > 0 ? rate : 48000;
		}

		/**
		 * Nothing due that the reader could take now, or no reader that could take it. A recording
		 * that has started but not yet been read is not settled: its reader is on its way.
		 */
		boolean settled() {
			Thread thread = reader;
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return true;
			if (thread == null) return false;
			if (!thread.isAlive()) return true;
			if (waiting) return dueMs > SystemClock.uptimeMillis();
			return thread.getState() == Thread.State.WAITING;
		}

		@Override
		public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
			int size = Math.min(buffer.remaining(), sizeInBytes) & ~1;
			reader = Thread.currentThread();
			if (startMs < 0) startMs = SystemClock.uptimeMillis();
			dueMs = startMs + (delivered + size) * 1000 / (2L * rate);
			waiting = true;
			try {
				// A recording of an earlier run of the app gives nothing more.
				while (SystemClock.uptimeMillis() < dueMs || RuntimeEnvironment.getApplication() != app) {
					if (!isBlocking || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 0;
			} finally {
				waiting = false;
			}
			for (int i = 0; i < size / 2; i++) {
				long sample = delivered / 2 + i;
				short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / rate));
				buffer.put((byte) value);
				buffer.put((byte) (value >> 8));
			}
			delivered += size;
			return size;
		}
	}
}
