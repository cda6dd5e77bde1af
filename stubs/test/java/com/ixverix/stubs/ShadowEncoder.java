/*
 * Stand-in for the device's hardware media encoders, which Robolectric does not have. A shadow of
 * MediaCodec that replaces Robolectric's ShadowMediaCodec (listed in robolectric.properties) and
 * extends it, keeping its handling of the platform's buffer caches, for the two encoders of the
 * screen capture, run as the capture runs them: asynchronously, each event delivered through the
 * codec's callback on the codec's looper, as the native codec posts it.
 * - Video (an encoder with an input surface from createInputSurface): each frame drawn into that
 *   surface (by ShadowVirtualDisplay) becomes one output buffer, an access unit whose bytes come
 *   from the frame's pixels (start code, NAL header, then the mean of each 8x8 block of pixels).
 *   On start the output format gets csd-0 and csd-1 (SPS and PPS). A frame is a key frame when
 *   one was asked for (PARAMETER_KEY_REQUEST_SYNC_FRAME), first, and every KEY_I_FRAME_INTERVAL
 *   seconds after the last one.
 * - Audio (an encoder fed through its input buffer): it offers its one input buffer and passes
 *   each queued buffer of PCM on as one output packet; an empty buffer is offered back after 20 ms.
 */
package com.ixverix.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowEncoder extends ShadowMediaCodec {
	// The native codec's event codes (MediaCodec.EVENT_CALLBACK and its CB_* kinds).
	private static final int EVENT_CALLBACK = 1;
	private static final int CB_INPUT_AVAILABLE = 1;
	private static final int CB_OUTPUT_AVAILABLE = 2;
	private static final int CB_OUTPUT_FORMAT_CHANGE = 4;
	private static final int OUTPUTS = 4;
	private static final long EMPTY_INPUT_DELAY_MS = 20;
	private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x10, 0x16, (byte) 0xE8};
	private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
	private static final byte[] OPUS_HEAD = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, 1, 0x38, 1, (byte) 0x80, (byte) 0xBB, 0, 0, 0, 0, 0};

	private static final Map<Surface, ShadowEncoder> surfaces = Collections.synchronizedMap(new WeakHashMap<Surface, ShadowEncoder>());

	@RealObject
	private MediaCodec codec;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Object> format = new HashMap<>();
	private Surface input;
	private ByteBuffer inputBuffer;
	private final ByteBuffer[] outputs = new ByteBuffer[OUTPUTS];
	private final boolean[] busy = new boolean[OUTPUTS];
	private volatile boolean running;
	private boolean keyWanted;
	private long lastKeyUs;

	/** The running encoder whose input surface this is, or null. */
	static ShadowEncoder forSurface(Surface surface) {
		return surfaces.get(surface);
	}

	@Implementation
	@Override
	protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
			@ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
		format.clear();
		for (int i = 0; i < keys.length; i++) format.put(keys[i], values[i]);
	}

	@Implementation
	protected Surface createInputSurface() {
		input = new Surface();
		surfaces.put(input, this);
		return input;
	}

	@Implementation
	@Override
	protected void native_start() {
		running = true;
		keyWanted = true;
		Map<String, Object> output = new HashMap<>(format);
		if (input != null) {
			output.put("csd-0", ByteBuffer.wrap(SPS));
			output.put("csd-1", ByteBuffer.wrap(PPS));
		} else {
			output.put("csd-0", ByteBuffer.wrap(OPUS_HEAD));
			Object size = format.get(MediaFormat.KEY_MAX_INPUT_SIZE);
			inputBuffer = ByteBuffer.allocateDirect(size instanceof Integer ? (Integer) size : 65536);
		}
		post(CB_OUTPUT_FORMAT_CHANGE, 0, output);
		if (input == null) offerInput(0);
	}

	@Implementation
	protected void native_stop() {
		running = false;
		handler.removeCallbacksAndMessages(null);
	}

	@Implementation
	protected void native_release() {
		native_stop();
		if (input != null) surfaces.remove(input);
	}

	@Implementation
	@Override
	protected ByteBuffer getBuffer(boolean isInput, int index) {
		if (isInput) return index == 0 ? inputBuffer : null;
		return index >= 0 && index < OUTPUTS ? outputs[index] : null;
	}

	@Implementation
	@Override
	protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
		if (size <= 0) {
			offerInput(EMPTY_INPUT_DELAY_MS);
			return;
		}
		byte[] pcm = new byte[size];
		inputBuffer.position(offset);
		inputBuffer.get(pcm);
		output(pcm, presentationTimeUs, 0);
		offerInput(0);
	}

	@Implementation
	@Override
	protected void releaseOutputBuffer(int index, boolean render) {
		synchronized (busy) {
			if (index >= 0 && index < OUTPUTS) busy[index] = false;
		}
	}

	@Implementation
	protected void setParameters(String[] keys, Object[] values) {
		for (String key : keys) {
			if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME.equals(key)) keyWanted = true;
		}
	}

	/** The compositor drew a frame into this encoder's input surface. Main thread. */
	void frame(Bitmap screen) {
		if (!running) return;
		long nowUs = SystemClock.uptimeMillis() * 1000;
		Object interval = format.get(MediaFormat.KEY_I_FRAME_INTERVAL);
		long intervalUs = Math.round((interval instanceof Number ? ((Number) interval).doubleValue() : 1.0) * 1000000);
		boolean key = keyWanted || nowUs - lastKeyUs >= intervalUs;
		if (key) {
			keyWanted = false;
			lastKeyUs = nowUs;
		}
		int columns = Math.max(1, screen.getWidth() / 8), rows = Math.max(1, screen.getHeight() / 8);
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		byte[] unit = new byte[5 + columns * rows];
		unit[3] = 1;
		unit[4] = (byte) (key ? 0x65 : 0x41);
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int sum = 0;
				for (int y = row * 8; y < row * 8 + 8; y++) {
					for (int x = column * 8; x < column * 8 + 8; x++) {
						int pixel = pixels[Math.min(y, screen.getHeight() - 1) * screen.getWidth() + Math.min(x, screen.getWidth() - 1)];
						sum += (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
					}
				}
				unit[5 + row * columns + column] = (byte) (sum / 64);
			}
		}
		output(unit, nowUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
	}

	/** Puts the bytes into a free output buffer and tells the callback; dropped if none is free. */
	private void output(byte[] bytes, long presentationTimeUs, int flags) {
		int index = -1;
		synchronized (busy) {
			for (int i = 0; i < OUTPUTS && index < 0; i++) {
				if (!busy[i]) index = i;
			}
			if (index < 0) return;
			busy[index] = true;
		}
		if (outputs[index] == null || outputs[index].capacity() < bytes.length) outputs[index] = ByteBuffer.allocateDirect(bytes.length);
		outputs[index].clear();
		outputs[index].put(bytes);
		outputs[index].clear();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		info.set(0, bytes.length, presentationTimeUs, flags);
		post(CB_OUTPUT_AVAILABLE, index, info);
	}

	private void offerInput(long delayMs) {
		handler.postDelayed(() -> {
			if (!running) return;
			inputBuffer.clear();
			post(CB_INPUT_AVAILABLE, 0, null);
		}, delayMs);
	}

	private void post(int kind, int index, Object argument) {
		ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
				ClassParameter.from(int.class, EVENT_CALLBACK), ClassParameter.from(int.class, kind),
				ClassParameter.from(int.class, index), ClassParameter.from(Object.class, argument));
	}
}
