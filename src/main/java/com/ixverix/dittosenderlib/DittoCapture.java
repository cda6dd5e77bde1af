/*
 * Captures the device screen, and on Android Q and later the audio other apps play, through
 * MediaProjection. It encodes video as H.264 and audio as Opus with asynchronous MediaCodec
 * callbacks, then hands each encoded frame to the DittoWrapper for sending. Capture starts with
 * startCapture, then the screen-capture consent result reaches onActivityResult, which builds the
 * projection and AudioRecord, the audio encoder, the video encoder and the virtual display in that
 * order; stopCapture detaches them all and releases them on the Ditto runner. The inherited loop's
 * trigger reads raw PCM into audioBuffers, which the audio encoder's input callback drains.
 * Encoded frames are cached under the shared lock until flushFrames(true) turns frame mode on, and
 * are then timed from the first frame actually sent.
 */
package com.ixverix.dittosenderlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.javautilities.StatsCaptureTag;

import org.jetbrains.annotations.NotNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Besides the capture pipeline, the class acts as its own Lock by delegating to a ReentrantLock
 * and recording the owning thread. It is also the ThreadFactory for its four-thread executor and
 * the record-position listener for the AudioRecord.
 */
public class DittoCapture extends DittoLoop implements DittoWrapperListener, Lock, ThreadFactory, AudioRecord.OnRecordPositionUpdateListener {

    private static final String TAG = "DT-Capture";

    /**
     * Caps the queue of raw PCM reads waiting for the audio encoder; when trigger finds it full,
     * the whole queue is dropped and a frame-buffer error is reported.
     */
    private static final int cacheLimitBuffers = 10000;
    /**
     * Caps each encoded-frame cache kept while frame mode is off or a stream is still silent; on
     * reaching 100 the cache is emptied, the incoming frame is dropped as well, and a frame-buffer
     * error is reported.
     */
    private static final int cacheLimitFrames = 100;

    /**
     * Set by failureThreshold or by a stopCapture that threw, and cleared only at the start of
     * stopCapture; while set, failureThreshold does nothing.
     */
    private boolean error = false;
    private DittoCaptureListener listener;
    private ConnectionState connectionState;
    private int projectionResultCode;
    private Intent projectionData;
    private MediaProjectionManager projectionManager;
    private MediaProjection projector;
    private VirtualDisplay virtualDisplay;
    private MediaCodec encoderAudio;
    private MediaCodec encoderVideo;
    private Executor executor;
    private AudioRecord recorder;
    /**
     * Microsecond base taken from the first audio frame sent directly; every later audio time is
     * measured from it. audioFirst is true until that frame is sent.
     */
    private long audioTime;
    private boolean audioFirst;
    private boolean videoFirst;
    /**
     * Microsecond base for video, fixed the same way as audioTime by the first directly sent video
     * frame.
     */
    private long videoTime;
    private Surface encoderSurface;
    /**
     * H.264 SPS followed by PPS, rebuilt whenever the video encoder reports a new output format;
     * null until that first report.
     */
    private ByteBuffer extraData;
    /**
     * Start at the default size and are replaced by the width and height from the encoder's output
     * format.
     */
    private int width;
    private int height;
    private int sampleRate;
    /**
     * Size in bytes of every PCM read and of the encoder's maximum input, set to twice the
     * AudioRecord minimum.
     */
    private int bufferSize;
    private AtomicInteger videoFailures;
    private AtomicInteger audioFailures;
    /**
     * Counts startCapture calls since the last stopCapture; only the call that brings it to 1 does
     * any work, and didStop tears the session down only once it falls back to 0.
     */
    private AtomicInteger connections;
    private ReentrantLock lock;
    /**
     * Thread that took the lock through lock() while no owner was recorded; sendAudioFrame and
     * sendVideoFrame read it to decide whether they need tryLock.
     */
    private AtomicReference<Thread> locker;
    /**
     * PCM samples per packet for the configured frame duration, computed in the constructor.
     */
    private int framesPerPacket;
    /**
     * Sequential id given to each encoded video output buffer; framePresentationIndices maps that
     * buffer's presentation time to it, and the id tags the capture stats for the frame.
     */
    private int frameIndex = 0;
    private HashMap<Long, Integer> framePresentationIndices = new HashMap<Long, Integer>();
    /**
     * True after the first encoded audio output, or from the start when the audio encoder could
     * not be set up, so video never waits on a stream that will not come.
     */
    private boolean hasAudio;
    /**
     * Becomes true once the audio encoder's input callback has taken a real PCM buffer; until then
     * an empty queue wakes the reader loop.
     */
    private boolean hadAudio;
    private boolean hasVideo;
    /**
     * FIFO of PCM reads filled by trigger on the loop thread and consumed from the front by the
     * audio encoder's input callback.
     */
    private LockableList<DittoAudioBuffer> audioBuffers = new LockableList<>();
    private boolean isStreaming;
    private ArrayList<DittoAudioFrame> framesAudio = new ArrayList<>();
    private ArrayList<DittoVideoFrame> framesVideo = new ArrayList<>();
    /**
     * False means every encoded frame is cached. flushFrames(true) sets it so that frames can go
     * straight to the wrapper once the caches are empty and, if both streams are in use, both have
     * produced output.
     */
    private AtomicBoolean frameMode = new AtomicBoolean(false);
    /**
     * Set by onWantPassword and cleared by onEnterPassword, always under the lock; connect reads
     * it to decide whether to ask for a password instead of reconnecting.
     */
    private boolean password = false;

    /**
     * Alias of this used inside the anonymous codec callbacks to reach the outer instance's fields
     * and lock.
     */
    private DittoCapture that = this;

    private static final int audioSource = 0;
    private static final int channelCount = 1;
    private static final int audioChannels = AudioFormat.CHANNEL_IN_MONO;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Legacy mono channel constant, used only when asking AudioRecord for its minimum buffer size.
     */
    private static final int audioConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int widthDefault = 1080;
    private static final int heightDefault = 720;
    /**
     * Opus encoder bit rate in bits per second.
     */
    private static final int bitRate = 65536;
    private static final String audioFormat = MediaFormat.MIMETYPE_AUDIO_OPUS;
    private static final String videoFormat = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * Sets every field to its idle value, derives the audio sizes from the device's native output
     * rate, and starts the inherited loop, whose trigger stays stalled until a recorder exists.
     */
    public DittoCapture(DittoCaptureListener listener, Context context) {
        super();
        this.listener = listener;
        this.extraData = null;
        this.width = widthDefault;
        this.height = heightDefault;
        this.videoFailures = new AtomicInteger(0);
        this.audioFailures = new AtomicInteger(0);
        this.connections = new AtomicInteger(0);
        this.lock = new ReentrantLock();
        this.locker = new AtomicReference<>();
        this.connectionState = ConnectionState.UNKNOWN;
        this.projectionResultCode = 0;
        this.projectionData = null;
        this.projectionManager = null;
        this.projector = null;
        this.encoderAudio = null;
        this.encoderVideo = null;
        this.encoderSurface = null;
        this.executor = Executors.newFixedThreadPool(4, this);
        this.audioFirst = true;
        this.videoFirst = true;

        // Uses the device's native output rate so captured playback needs no resampling; a zero or
        // negative result falls back to 48000 Hz.
        sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
        if (sampleRate <= 0) sampleRate = 48000;
        int audioBufferSize = AudioRecord.getMinBufferSize(sampleRate, audioConfig, audioEncoding);
        Logger.v(TAG, "Minimum Audio Buffer Size = " + audioBufferSize);
        if (audioBufferSize <= 0) audioBufferSize = 4096;
        // Doubles the minimum to leave room for scheduling delays. For example, a minimum of 3840
        // bytes gives 7680, while an error result from getMinBufferSize gives 4096 and then 8192.
        bufferSize = audioBufferSize * 2;
        // Samples per frame duration, in integer arithmetic. For example, 48000 Hz with a 20 ms
        // duration gives 48000 / (1000 / 20) = 48000 / 50 = 960.
        framesPerPacket = (int)(sampleRate / (TimeUnit.SECONDS.toMillis(1) / Constants.DEFAULT_FRAME_DURATION_MS));

        begin();
    }

    /**
     * Handles the consent result for the screen-capture intent and, when accepted, builds the
     * whole pipeline. Only REQUEST_MEDIA_PROJECTION_CODE is accepted, and only after startCapture
     * has stored a projection manager; a cancelled or unknown request returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean hasManager = false;
        if (this.projectionManager != null) hasManager = true;
        if (requestCode == Constants.REQUEST_MEDIA_PROJECTION_CODE && hasManager) {
            if (resultCode != Activity.RESULT_OK) {
                Logger.i(TAG, "Screen capture cancelled");
                return false;
            }
            Logger.i(TAG, "Starting screen capture");

            // projectionResultCode starts at 0, keeps the last accepted code and is cleared by
            // stopCapture. A repeated RESULT_OK while capturing therefore returns true here
            // without rebuilding anything.
            if (this.projectionResultCode == resultCode) {
                Logger.w(TAG, "Already started screen capture");
                return true;
            }
            this.projectionResultCode = resultCode;
            this.projectionData = data;

            // A new session starts in caching mode, so no frame is sent before flushFrames(true)
            // runs.
            frameMode.set(false);

            // The order of the setup calls matters: setupMediaProjection creates the recorder that
            // setupEncoderAudio needs, and setupEncoderVideo creates the input surface that
            // setupVirtualDisplay needs.
            boolean alive = true;
            hadAudio = false;
            hasAudio = false;
            hasVideo = false;
            alive &= setupMediaProjection();
            // A failed or disabled audio encoder sets hasAudio. This keeps video output from
            // waiting on audio before flushing, and the capture goes on with video only.
            if (!setupEncoderAudio()) {
                hasAudio = true;
            }
            // The single & evaluates every operand, so setupVirtualDisplay is still called after a
            // failed video setup and then returns false on its null checks.
            alive = alive & setupEncoderVideo() & setupVirtualDisplay();
            // On failure, whatever was already built stays in its field until stopCapture releases
            // it, and the stored result code stays set.
            if (!alive) return false;

            getDittoWrapper().startStats();

            // With audio turned off, no audio output will ever call flushFrames, so the runner
            // flushes at once when the active ShareScreenFragment reports itself as the first one.
            if (!Constants.AUDIO_USAGE) {
                getDitto().run(new Runnable() {
                    @Override
                    public void run() {
                        if (getDittoActivity().checkActiveFragmentClass(ShareScreenFragment.class)) {
                            ShareScreenFragment fragment = (ShareScreenFragment)getDittoActivity().getActiveFragment();
                            if (fragment.getIsFirst()) flushFrames(true);
                        }
                    }
                });
            }

            if (listener != null) listener.captureBegin();

            return true;
        }

        Logger.w(TAG, "Unrecognized screen capture request code");
        return false;
    }

    /**
     * Checks the password flag under the lock and, when a password is wanted, asks the wrapper for
     * one and returns false. Otherwise it unshares, reconnects and shares again only if the
     * reconnect worked.
     */
    public boolean connect() {
        lock();
        boolean success = true;
        boolean wantsPassword = false;
        try {
            wantsPassword = password;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            unlock();
        }
        if (wantsPassword) {
            getDittoWrapper().wantsPassword();
            return false;
        }

        getDittoWrapper().unshare();
        if (!getDittoWrapper().reconnect()) {
            Logger.e(TAG, "Connection error!");
            success = false;
        }
        else getDittoWrapper().share();
        return success;
    }

    /**
     * Unsharing happens only after a successful stop; a failed stopCapture returns false and
     * leaves the share as it was.
     */
    public boolean disconnect() {
        if (!stopCapture()) return false;
        getDittoWrapper().unshare();
        return true;
    }

    /**
     * Counts the caller in, and only the first caller since the last stop does any work; later
     * callers get true at once. The count is raised before the manager check, so a refused call
     * still counts.
     */
    public boolean startCapture(MediaProjectionManager manager) {
        int connections = increaseConnection();
        if (connections > 1) return true;
        if (this.projectionManager != null) return false;
        try {
            // Without a manager, the system service is fetched and the consent intent is launched;
            // true means the request went out, and capture begins later when onActivityResult gets
            // the answer.
            if (manager == null) {
                this.projectionManager = (MediaProjectionManager)getDittoWrapper().getDittoWrapperContext().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (getDittoActivity() == null) return true;
                getDittoActivity().startActivityForResult(this.projectionManager.createScreenCaptureIntent(), Constants.REQUEST_MEDIA_PROJECTION_CODE);
                return true;
            }
            this.projectionManager = manager;
            // With a manager supplied, the result code and data already held by the activity are
            // replayed through onActivityResult. Its return value is not passed on, so this path
            // returns true either way.
            onActivityResult(Constants.REQUEST_MEDIA_PROJECTION_CODE, getDittoActivity().getProjectionResultCode(), getDittoActivity().getProjectionData());
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the running video encoder for an immediate sync frame through MediaCodec parameters;
     * returns false when no encoder exists or setParameters throws.
     */
    public boolean forceKeyFrame() {
        boolean success = false;
        if (encoderVideo != null) {
            Bundle requestKeyFrame = new Bundle();
            requestKeyFrame.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                encoderVideo.setParameters(requestKeyFrame);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (success) Logger.i(TAG, "Force Key Frame");
        return success;
    }

    public boolean stopCapture() {
        // After the failure threshold or an earlier failed stop has set error, the error is
        // cleared and the resources are released as usual.
        if (error) {
            Logger.w(TAG, "Stopping Capture Upon Error");
            error = false;
        }
        // Each resource is moved to a local and its field set to null before its release is posted
        // to the Ditto runner. Later calls therefore see nothing to release, and the release
        // itself runs asynchronously, in the order display, video encoder, audio encoder,
        // projection, recorder.
        try {
            // Resetting the count lets the next startCapture count from 1 again. Nulling the
            // manager makes setupMediaProjection refuse until startCapture supplies a new one, and
            // clearing the result code lets the next accepted result build the pipeline again.
            connections.set(0);
            projectionManager = null;
            projectionResultCode = 0;

            if (virtualDisplay != null) {
                VirtualDisplay virtualDisplayFinal = virtualDisplay;
                virtualDisplay = null;
                Ditto.getInstance().run(new Runnable(){
                    @Override
                    public void run() {
                        virtualDisplayFinal.release();
                    }
                });
            }
            if (encoderVideo != null) {
                MediaCodec encoderVideoFinal = encoderVideo;
                encoderVideo = null;
                Ditto.getInstance().run(new Runnable() {
                    @Override
                    public void run() {
                        encoderVideoFinal.stop();
                        encoderVideoFinal.release();
                    }
                });
            }
            if (encoderAudio != null) {
                MediaCodec encoderAudioFinal = encoderAudio;
                encoderAudio = null;
                Ditto.getInstance().run(new Runnable() {
                    @Override
                    public void run() {
                        encoderAudioFinal.stop();
                        encoderAudioFinal.release();
                    }
                });
            }
            if (projector != null) {
                MediaProjection projectorFinal = projector;
                projector = null;
                Ditto.getInstance().run(new Runnable() {
                    @Override
                    public void run() {
                        projectorFinal.stop();
                    }
                });
            }
            if (recorder != null) {
                AudioRecord recorderFinal = recorder;
                recorder = null;
                Ditto.getInstance().run(new Runnable() {
                    @Override
                    public void run() {
                        recorderFinal.stop();
                        recorderFinal.release();
                    }
                });
            }
            Ditto.getInstance().getDittoWrapper().stopStats();
            isStreaming = false;
            // The UI learns the stream has stopped. flushFrames(false) drops cached frames and
            // turns frame mode off, and flushBuffers drops the queued PCM, so nothing from this
            // session leaks into the next.
            updateUI();
            flushFrames(false);
            flushBuffers();
            if (listener != null) listener.captureEnd();
        }
        catch (Exception e) {
            e.printStackTrace();
            error = true;
            if (listener != null) listener.captureError();
        }
        return !error;
    }

    /**
     * Obtains the MediaProjection from the stored consent result and, when allowed, starts an
     * AudioRecord on the playback audio of other apps. It refuses when a projector or recorder is
     * still held or no manager is set.
     */
    private boolean setupMediaProjection() {
        if (projector != null || recorder != null || this.projectionManager == null) {
            Logger.e(TAG, "Media projection failure!");
            return false;
        }
        try {
            projector = projectionManager.getMediaProjection(projectionResultCode, projectionData);
            MediaProjection.Callback callback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    Logger.i(TAG, "Projector stopped");
                }
            };
            // Projection callbacks run on the main looper; onStop only logs.
            projector.registerCallback(callback, new Handler(getDittoApplication().getMainLooper()));
            // Audio capture needs a positive buffer size, the build flag, Android Q or later and
            // the RECORD_AUDIO permission; if any is missing the recorder stays null, the audio
            // encoder setup then fails, and the capture continues with video only.
            if (bufferSize > 0) {
                if (Constants.AUDIO_USAGE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ContextCompat.checkSelfPermission(getDittoActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            Logger.w(TAG, "Not granted permission for recording audio!");
                        }
                        else {
                            AudioFormat.Builder bufferFormat = new AudioFormat.Builder();
                            AudioPlaybackCaptureConfiguration.Builder recordConfig = new AudioPlaybackCaptureConfiguration.Builder(projector);
                            AudioRecord.Builder recordBuilder = new AudioRecord.Builder();
                            AudioManager.AudioRecordingCallback recordingCallback = new AudioManager.AudioRecordingCallback() {
                                @Override
                                public void onRecordingConfigChanged (List<AudioRecordingConfiguration> configs) {
                                    Logger.i(TAG, "Recording config changed");
                                }
                            };
                            // Only playback tagged with unknown, media or game usage is captured.
                            recordConfig.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
                            recordConfig.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
                            recordConfig.addMatchingUsage(AudioAttributes.USAGE_GAME);

                            bufferFormat.setSampleRate(sampleRate);
                            bufferFormat.setEncoding(audioEncoding);
                            bufferFormat.setChannelMask(audioChannels);

                            recordBuilder.setBufferSizeInBytes(bufferSize);
                            recordBuilder.setAudioFormat(bufferFormat.build());
                            recordBuilder.setAudioPlaybackCaptureConfig(recordConfig.build());

                            recorder = recordBuilder.build();
                            recorder.registerAudioRecordingCallback(executor, recordingCallback);
                            recorder.setRecordPositionUpdateListener(this);

                            // Recording starts at once, but the loop's trigger stays stalled until
                            // the audio encoder's input callback finds the queue empty before any
                            // audio has arrived and wakes it.
                            recorder.startRecording();
                        }
                    }
                    else Logger.w(TAG, "Will not attempt audio initialization due to incompatible system version!");
                }
                else Logger.w(TAG, "Will not attempt audio initialization due to disabled build flag!");
            }
            else Logger.w(TAG, "Will not attempt audio initialization due to buffer size misconfiguration!");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true whenever the projection checks passed, even when audio was skipped or an
        // exception was caught.
        return true;
    }

    /**
     * Creates, configures and starts the Opus encoder in asynchronous mode. It returns false when
     * audio is turned off, the system is older than Q, there is no recorder, or creating or
     * configuring the codec fails.
     */
    private boolean setupEncoderAudio() {
        hasAudio = false;
        if (!Constants.AUDIO_USAGE) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Logger.w(TAG, "Will not attempt audio encoder initialization due to incompatible system version!");
            return false;
        }
        if (recorder == null) {
            Logger.w(TAG, "Null audio recorder...");
            return false;
        }

        try {
            encoderAudio = MediaCodec.createEncoderByType(audioFormat);
        }
        catch (Exception e) {
            Logger.e(TAG, "Failed to create a media encoder for audio!");
            e.printStackTrace();
            return false;
        }

        MediaFormat format = MediaFormat.createAudioFormat(audioFormat, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        // Each PCM read is bufferSize bytes, so a whole read fits in one encoder input buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

        MediaCodec.Callback callback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec mc, int inputBufferId) {
                long timestamp = 0;
                int size = 0;
                try {
                    ByteBuffer buffer = mc.getInputBuffer(inputBufferId);
                    if (buffer != null) {
                        DittoAudioBuffer data = null;
                        if (!audioBuffers.isEmpty()) {
                            data = audioBuffers.get(0);
                            audioBuffers.remove(0);
                            if (data != null) {
                                hadAudio = true;
                                timestamp = data.pts;
                                size = data.size;
                                buffer.position(0);
                                buffer.put(data.bytes);
                                // Resets the consumed buffer's position and limit after its bytes
                                // were copied into the codec.
                                data.bytes.clear();
                            }
                            else Logger.w(TAG, "Got null audio buffer");
                        }
                        else if (!hadAudio && recorder != null) unstall();
                    }
                    else Logger.w(TAG, "Got null audio input buffer @ " + inputBufferId);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs on every path, so the codec gets its input slot back even when
                        // nothing was copied; an empty queue queues size 0 with timestamp 0.
                        mc.queueInputBuffer(inputBufferId, 0, size, timestamp, 0);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec mc, int outputBufferId, @NonNull MediaCodec.BufferInfo info) {
                if (!that.hasAudio) {
                    Logger.i(TAG, "First audio output buffer!");
                    that.hasAudio = true;
                    if (Constants.VIDEO_USAGE) {
                        if (that.hasVideo) flushFrames(true);
                    }
                    else flushFrames(true);
                }
                that.lock();
                try {
                    ByteBuffer outputBuffer = mc.getOutputBuffer(outputBufferId);
                    if (outputBuffer != null) {
                        boolean keyframe = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        if (config) Logger.v(TAG, "Audio config!");
                        // Narrows the buffer to exactly the valid bytes, from offset to offset
                        // plus size, before copying them out.
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);
                        byte[] data = new byte[outputBuffer.remaining()];
                        outputBuffer.get(data);
                        // The presentation time passed on comes from the PCM read timestamp,
                        // microseconds of System.nanoTime.
                        sendAudioFrame(info, data, info.presentationTimeUs, keyframe, config);
                    }
                    else Logger.w(TAG, "Got null audio output buffer @ " + outputBufferId);
                    mc.releaseOutputBuffer(outputBufferId, false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    that.unlock();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec mc, @NonNull MediaCodec.CodecException e) {
                Logger.e(TAG, "Error in audio media encoding: " + e);
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec mc, @NonNull MediaFormat format) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Logger.i(TAG, "Output format changed for audio = " + Utilities.getObjectArrayString(format.getKeys().toArray()));
                else Logger.i(TAG, "Output format changed for audio");

                that.lock();
                try {
                    ByteBuffer opusCSD = format.getByteBuffer("csd-0");
                    if (opusCSD != null) {
                        byte[] extra = new byte[opusCSD.limit()];
                        opusCSD.get(extra);
                        Logger.d(TAG, "Opus CSD = \"" + Base64.encodeToString(extra, Base64.DEFAULT) + "\" @ " + opusCSD.limit());
                    }
                    else Logger.e(TAG, "Opus stream does not have a valid CSD");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    that.unlock();
                }
            }
        };

        encoderAudio.setCallback(callback);
        try {
            encoderAudio.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderAudio.start();
        }
        catch (Exception e) {
            Logger.e(TAG, "Failed to configure and start a media encoder for audio!");
            e.printStackTrace();
            encoderAudio = null;
            return false;
        }
        return true;
    }

    /**
     * Creates and configures the H.264 encoder with surface input but does not start it, because
     * setupVirtualDisplay starts it once the display feeds the surface. It returns false when
     * video is turned off or creating or configuring fails.
     */
    private boolean setupEncoderVideo() {
        hasVideo = false;
        if (!Constants.VIDEO_USAGE) return false;
        try {
            encoderVideo = MediaCodec.createEncoderByType(videoFormat);
        }
        catch (Exception e) {
            Logger.e(TAG, "Failed to create a media encoder for video!");
            e.printStackTrace();
            return false;
        }

        MediaFormat format = MediaFormat.createVideoFormat(videoFormat, widthDefault, heightDefault);
        // Video bit rate of 1572864 bits per second, which is 1.5 × 1048576.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1572864);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Re-encodes the last frame if the surface stays idle for 1000 microseconds, so a still
        // screen keeps producing output.
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Asks for a key frame every second; the float form of the key is used from Android N MR1
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 1.0F);
        else format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        MediaCodec.Callback callback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec mc, int inputBufferId) {
                // NO-OP
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec mc, int outputBufferId, @NonNull MediaCodec.BufferInfo info) {
                if (!that.hasVideo) {
                    Logger.i(TAG, "First video output buffer!");
                    that.hasVideo = true;
                    if (Constants.AUDIO_USAGE) {
                        if (that.hasAudio) flushFrames(true);
                    }
                    else flushFrames(true);
                }
                that.lock();
                DittoWrapper wrapper = getDittoWrapper();
                try {
                    ByteBuffer outputBuffer = mc.getOutputBuffer(outputBufferId);
                    if (outputBuffer != null) {
                        boolean keyframe = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        if (config) Logger.v(TAG, "Video config!");
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);
                        byte[] data = new byte[outputBuffer.remaining()];
                        outputBuffer.get(data);
                        int frameID = frameIndex;
                        frameIndex++;
                        framePresentationIndices.put(info.presentationTimeUs, frameID);
                        if (wrapper != null) {
                            // The grab, scale, convert, enqueue and encode stats are stamped one
                            // after another with the same frame id.
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_GRAB_SCREEN_START.getTag(), frameID);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_GRAB_SCREEN_END.getTag(), frameID);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_SCALE_START.getTag(), frameID);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_SCALE_END.getTag(), frameID);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_COLOR_CONVERT_START.getTag(), frameID);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_COLOR_CONVERT_END.getTag(), frameID);
                            wrapper.captureCountStat(StatsCaptureTag.AP_CAPTURE_ENQUEUE.getTag(), 1);
                            wrapper.captureCountStat(StatsCaptureTag.AP_CAPTURE_DEQUEUE.getTag(), 1);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_ENCODE_START.getTag(), frameID);
                            wrapper.captureCountStat(StatsCaptureTag.AP_CAPTURE_ENCODE_SUBMISSIONS.getTag(), 1);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_ENCODE_END.getTag(), frameID);
                            wrapper.captureTimestampStat(StatsCaptureTag.AP_SEND_QUEUE_START.getTag(), frameID);
                        }
                        // Sends the frame with the current size and the SPS and PPS bytes taken
                        // from the last output-format report.
                        sendVideoFrame(info, data, info.presentationTimeUs, that.width, that.height, extraData.array(), keyframe, config);
                        if (wrapper != null) wrapper.captureTimestampStat(StatsCaptureTag.AP_SEND_QUEUE_END.getTag(), frameID);
                    }
                    else Logger.w(TAG, "Got null video output buffer @ " + outputBufferId);
                    mc.releaseOutputBuffer(outputBufferId, false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    that.unlock();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec mc, @NonNull MediaCodec.CodecException e) {
                Logger.e(TAG, "Error in video media encoding: " + e);
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec mc, @NonNull MediaFormat format) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Logger.i(TAG, "Output format changed for video = " + Utilities.getObjectArrayString(format.getKeys().toArray()));
                else Logger.i(TAG, "Output format changed for video");

                ByteBuffer chunk0 = format.getByteBuffer("csd-0");
                ByteBuffer chunk1 = format.getByteBuffer("csd-1");
                if (chunk0 == null || chunk1 == null) {
                    Logger.e(TAG, "H.264 stream does not have a valid PPS and SPS");
                    return;
                }
                that.lock();
                try {
                    // The new buffer holds both chunks back to back; for example, a 20-byte SPS
                    // and an 8-byte PPS give a 28-byte buffer.
                    extraData = ByteBuffer.allocate(chunk0.limit() + chunk1.limit());
                    extraData.put(chunk0);
                    extraData.put(chunk1);

                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    that.unlock();
                }
            }
        };

        encoderVideo.setCallback(callback);
        try {
            encoderVideo.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            encoderSurface = encoderVideo.createInputSurface();
        }
        catch (Exception e) {
            Logger.e(TAG, "Failed to configure and start a media encoder for video!");
            e.printStackTrace();
            encoderVideo = null;
            encoderSurface = null;
            return false;
        }
        return true;
    }

    /**
     * Mirrors the screen into the encoder's input surface through a 1080×720 virtual display at 96
     * dpi, starts the encoder and marks the session as streaming. It needs the projector, the
     * encoder and its surface, and returns false without them or on an exception.
     */
    private boolean setupVirtualDisplay() {
        if (projector != null && encoderVideo != null && encoderSurface != null) {
            try {
                VirtualDisplay.Callback virtualCallback = new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                        Logger.i(TAG, "Virtual display paused");
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                        Logger.i(TAG, "Virtual display resumed");
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        Logger.i(TAG, "Virtual display stopped");
                    }
                };
                virtualDisplay = projector.createVirtualDisplay("ScreenCapture", widthDefault, heightDefault, 96, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, encoderSurface, virtualCallback, new Handler(getDittoApplication().getMainLooper()));
                encoderVideo.start();

                isStreaming = true;
                updateUI();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Posts to the main looper and refreshes the UI only when the active fragment is a
     * ShareScreenFragment, passing the current connection and streaming state.
     */
    protected void updateUI() {
        Handler mainHandler = new Handler(getDittoApplication().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getDittoActivity() == null) return;
                DittoFragmentInterface fragmentInterface = getDittoActivity().getActiveFragment();
                if (fragmentInterface == null) return;
                if (!Utilities.checkCompatibility(fragmentInterface.getDittoHandlerClass(), ShareScreenFragment.class)) return;
                ShareScreenFragment fragment = (ShareScreenFragment)fragmentInterface;
                fragment.updateUI(connectionState, isStreaming, false);
            }
        });
    }

    @Override
    public void wrapperChangedState(DittoWrapper wrapper, ConnectionState previous, ConnectionState next) {
        Logger.d(TAG, "State change: [\"" + Utilities.getIdentifier(previous) + "\" -> \"" + Utilities.getIdentifier(next) + "\"]");
        if (previous == null || next == null) return;
        try {
            switch (next) {
                case CONNECTED:
                    if (!previous.equals(next) && !connectionState.equals(next)) {
                        if (!startCapture(getDittoActivity().getProjectionManager())) Logger.e(TAG, "Could Not Start Capture");
                        if (!forceKeyFrame()) Logger.e(TAG, "Could Not Force Key Frame");
                    }
                    connectionState = ConnectionState.CONNECTED;
                    break;
                case CONNECTING:
                    if (!connectionState.equals(ConnectionState.CONNECTED)) connectionState = ConnectionState.CONNECTING;
                    break;
                case WAITING_ON_AUTH:
                    connectionState = ConnectionState.WAITING_ON_AUTH;
                    break;
                case DISCONNECTED:
                    connectionState = ConnectionState.DISCONNECTED;
                    didStop();
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The UI is refreshed only when the reported state actually changed.
        if (previous.equals(next)) return;
        updateUI();
    }

    // region DittoWrapperListener

    @Override
    public void gotConfigForRoomCode(String code) {
        // This method and the other wrapper events that follow pass straight to the listener when
        // one is set, and do nothing otherwise.
        if (listener == null) return;
        listener.gotConfigForRoomCode(code);
    }

    @Override
    public void gettingConfigForRoomCode(String code) {
        if (listener == null) return;
        listener.gettingConfigForRoomCode(code);
    }

    @Override
    public void roomCodeConfigError(RoomError error) {
        if (listener == null) return;
        listener.roomCodeConfigError(error);
    }

    @Override
    public void badIPAddress(DirectConnectError error) {
        if (listener == null) return;
        listener.badIPAddress(error);
    }

    @Override
    public void badQuickConnectCode(DirectConnectError error) {
        if (listener == null) return;
        listener.badQuickConnectCode(error);
    }

    @Override
    public void badQRCode(DirectConnectError error) {
        if (listener == null) return;
        listener.badQRCode(error);
    }

    @Override
    public void failsSSPNegotiation(DirectConnectError error) {
        if (listener == null) return;
        listener.failsSSPNegotiation(error);
    }

    @Override
    public void cacheLimitError(DirectConnectError error) {
        if (listener == null) return;
        listener.cacheLimitError(error);
    }

    @Override
    public void didStop() {
        try {
            Logger.i(TAG, "Did Stop");
            if (!isStreaming) {
                Logger.w(TAG, "Did Stop While Not Streaming");
                if (getDittoWrapper() != null) getDittoWrapper().didDisconnect();
                if (listener != null) listener.didStop();
                return;
            }
            decreaseConnection();
            if (getDittoActivity() != null && getDittoActivity().checkActiveFragmentClass(ShareScreenFragment.class)) {
                ShareScreenFragment fragment = (ShareScreenFragment)getDittoActivity().getActiveFragment();
                if (fragment.getIsStoppingStream()) {
                    Logger.v(TAG, "Did Stop While Stopping");
                    if (listener != null) listener.didStop();
                    return;
                }
            }
            // Other captures are still counted; for example, after two starts the count drops from
            // 2 to 1 here and the session is kept.
            if (connections.get() > 0) {
                Logger.w(TAG, "Did Stop With Insufficient Connection Count");
                if (getDittoWrapper() != null) getDittoWrapper().didDisconnect();
                if (listener != null) listener.didStop();
                return;
            }
            // With the screen on, the last connection triggers the full teardown: a disconnect on
            // the main thread, a receiver-stopped alert, stopping the service and a return to the
            // room connection screen.
            if (getDittoApplication() != null && getDittoApplication().getIsScreenTurnedOn()) {
                Handler mainHandler = new Handler(getDittoApplication().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
                getDitto().run(new Runnable() {
                    public void run() {
                        if (getDittoApplication() == null) return;
                        if (getDittoActivity() == null) return;
                        AlertShower alert = new AlertShower(getDittoActivity().getSupportFragmentManager(),
                                "RECEIVER_STOP",
                                getDittoApplication().getStoppedReceiver(),
                                getDittoActivity().getString(R.string.stopped_receiver_body, getDittoApplication().getName(DittoRole.Receiver)),
                                ContextCompat.getColor(getDittoActivity(), R.color.color_error),
                                null,
                                getDittoActivity().getString(R.string.okay),
                                "",
                                false);
                        getDittoActivity().runOnUiThread(alert);
                    }
                });
                if (getDittoActivity() != null) {
                    getDittoActivity().stopService();
                    getDittoActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (getDittoActivity() == null) return;
                            getDittoActivity().showRoomConnectionFragment();
                        }
                    });
                }
            }
            if (listener == null) Logger.w(TAG, "Did Stop Without Listener");
            else listener.didStop();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didConnect() {
        // A successful connection releases the cached frames and turns frame mode on.
        flushFrames(true);

        if (listener == null) return;
        listener.didConnect();
    }

    @Override
    public void didNotConnect() {
        // A failed connection discards the cached frames and leaves frame mode off.
        flushFrames(false);

        if (listener == null) return;
        listener.didNotConnect();
    }

    @Override
    public void didNetworkChange() {
        if (listener == null) return;
        listener.didNetworkChange();
    }

    @Override
    public void onWantPassword() {
        // The flag is written under the lock because connect reads it under the same lock from
        // another thread.
        lock();
        try {
            password = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }

        if (listener == null) return;
        listener.onWantPassword();
    }

    @Override
    public void onEnterPassword() {
        lock();
        try {
            password = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }

        if (listener == null) return;
        listener.onEnterPassword();
    }

    @Override
    public void onLastActivity(long timeLastAccessed) {
        if (listener == null) return;
        listener.onLastActivity(timeLastAccessed);
    }

    @Override
    public void onUpdateRequirement(String uri) {
        if (listener == null) return;
        listener.onUpdateRequirement(uri);
    }

    @Override
    public void onShowNotification(DittoNotification notification) {
        if (listener == null) return;
        listener.onShowNotification(notification);
    }

    // endregion

    // region DittoLoop

    public void begin() {
        // Registers with Ditto as both handler and thread before the inherited loop starts.
        Logger.i(TAG, "!!! CAPTURE BEGIN !!!");
        Ditto ditto = getDitto();
        if (ditto != null) {
            ditto.register((DittoHandler)this);
            ditto.register((DittoThread)this);
        }
        super.begin();
    }

    public void end() {
        Logger.i(TAG, "!!! CAPTURE END !!!");
        Ditto ditto = getDitto();
        // Wakes a trigger stalled on this object's monitor before unregistering, so the loop
        // thread is not left waiting.
        unstall();
        if (ditto != null) {
            ditto.unregister((DittoHandler) this);
            ditto.unregister((DittoThread)this);
        }
        super.end();
    }

    // endregion

    // region DittoHandler

    public DittoActivity getDittoActivity() {
        if (listener == null) return null;
        return listener.getDittoActivity();
    }

    public DittoApplication getDittoApplication() {
        if (listener == null) return null;
        return listener.getDittoApplication();
    }

    public DittoService getDittoService() {
        if (listener == null) return null;
        return listener.getDittoService();
    }

    public DittoWrapper getDittoWrapper() {
        if (listener == null) return null;
        return listener.getDittoWrapper();
    }

    public DittoCapture getDittoCapture() {
        return this;
    }

    public Ditto getDitto() {
        return Ditto.getInstance();
    }

    public Class<?> getDittoHandlerClass() {
        return DittoCapture.class;
    }

    public DittoHandlerType getType() {
        return DittoHandlerType.DittoCapture;
    }

    public String toString() {
        return getTag();
    }

    // endregion

    // region Lock

    @Override
    public void lock() {
        // Only the outermost lock() records an owner; a nested call by the same thread leaves it
        // as it is. lockInterruptibly and tryLock never record one.
        lock.lock();
        if (locker.get() == null) locker.set(Thread.currentThread());
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        lock.lockInterruptibly();
    }

    @Override
    public boolean tryLock() {
        return lock.tryLock();
    }

    @Override
    public boolean tryLock(long time, @NotNull TimeUnit unit) throws InterruptedException {
        return lock.tryLock(time, unit);
    }

    @Override
    public void unlock() {
        // The owner is cleared only when the recorded thread gives up its last hold, and the check
        // comes before unlock because getHoldCount counts the calling thread's holds. For example,
        // after two lock() calls the first unlock sees a count of 2 and keeps the owner, while the
        // second sees 1 and clears it.
        if (locker.get() == Thread.currentThread() && lock.getHoldCount() == 1) locker.set(null);
        lock.unlock();
    }

    @NotNull
    @Override
    public Condition newCondition() {
        return lock.newCondition();
    }

    // endregion

    // region ThreadFactory

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }

    // endregion

    // region Thread

    public void run() {
        super.run();
    }

    // endregion

    // region DittoLoop

    @Override
    protected boolean trigger() {
        if (recorder == null) {
            stall();
            return true;
        }
        try {
            DittoWrapper wrapper = getDittoWrapper();
            ByteBuffer buffer = wrapper.allocate(bufferSize);
            if (buffer != null) {
                buffer.clear();
                // Fills a wrapper-allocated buffer with up to bufferSize bytes; zero or a negative
                // error code drops the buffer and ends the pass.
                int totalBytesRead = recorder.read(buffer, bufferSize);
                if (totalBytesRead <= 0) {
                    Logger.w(TAG, "Read no bytes from audio recorder @ " + totalBytesRead + "?");
                    buffer.clear();
                    return true;
                }
                if (audioBuffers.size() < cacheLimitBuffers) {
                    // Setting the position to the count and then flipping gives a buffer that
                    // spans exactly the read bytes. For example, reading 7680 bytes leaves
                    // position 0 and limit 7680.
                    buffer.position(totalBytesRead);
                    buffer.flip();
                    audioBuffers.add(new DittoAudioBuffer(buffer, totalBytesRead, getPTS()));
                    return true;
                }
                else if (audioBuffers.size() >= cacheLimitBuffers) {
                    // At the limit, the whole backlog and this read are dropped, and the listener
                    // is told on the Ditto runner.
                    audioBuffers.clear();
                    Logger.w(TAG, "Buffer audio cache size limit exceeded @ " + cacheLimitBuffers);
                    cacheLimitError();
                }
                buffer.clear();
            }
            else Logger.w(TAG, "Got no buffer for audio recorder?");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // endregion

    // region Buffer Management

    public void flushBuffers() {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!audioBuffers.isEmpty()) audioBuffers.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the Ditto runner under the lock. With send true, it turns frame mode on, moves both
     * caches into local lists and sends them interleaved by index. With send false, it turns frame
     * mode off and discards both caches.
     */
    public void flushFrames(boolean send) {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "Flush");
                lock();
                ArrayList<DittoVideoFrame> framesV = null;
                ArrayList<DittoAudioFrame> framesA = null;
                try {
                    if (send) {
                        framesV = new ArrayList<>();
                        framesA = new ArrayList<>();
                        frameMode.set(true);

                        if (!framesVideo.isEmpty()) {
                            for (int x = 0; x != framesVideo.size(); ++x) framesV.add(framesVideo.get(x));
                            framesVideo.clear();
                        }
                        if (!framesAudio.isEmpty()) {
                            for (int x = 0; x != framesAudio.size(); ++x) framesA.add(framesAudio.get(x));
                            framesAudio.clear();
                        }

                        // Video and audio go out in pairs while video lasts, then any audio left
                        // over. For example, 3 video and 5 audio frames are sent as V0 A0 V1 A1 V2
                        // A2 A3 A4.
                        int index = 0;
                        DittoVideoFrame videoFrame;
                        DittoAudioFrame audioFrame;
                        while (index < framesV.size()) {
                            videoFrame = framesV.get(index);
                            // The send calls still apply their own checks, so when both streams
                            // are in use and one has no output yet, these frames go straight back
                            // into the caches.
                            sendVideoFrame(videoFrame);
                            if (index < framesA.size()) {
                                audioFrame = framesA.get(index);
                                sendAudioFrame(audioFrame);
                            }
                            ++index;
                        }
                        while (index < framesA.size()) {
                            audioFrame = framesA.get(index);
                            sendAudioFrame(audioFrame);
                            ++index;
                        }
                    }
                    else {
                        frameMode.set(false);
                        framesVideo.clear();
                        framesAudio.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    unlock();
                }
            }
        });
    }

    // endregion

    private void cacheLimitError() {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                listener.cacheLimitError(DirectConnectError.FRAME_BUFFER_ERROR);
            }
        });
    }

    /**
     * Replays a cached frame through the main send path; false only for a null frame.
     */
    private boolean sendAudioFrame(DittoAudioFrame frame) {
        if (frame == null) return false;
        sendAudioFrame(frame.info, frame.dataArray, frame.pts, frame.keyframe, frame.config);
        return true;
    }

    /**
     * Replays a cached video frame with the size and extra data it was made with.
     */
    private boolean sendVideoFrame(DittoVideoFrame frame) {
        if (frame == null) return false;
        sendVideoFrame(frame.info, frame.dataArray, frame.pts, frame.width, frame.height, frame.extraData, frame.keyframe, frame.config);
        return true;
    }

    private void sendAudioFrame(MediaCodec.BufferInfo info, byte[] data, long pts, boolean keyframe, boolean config) {
        // Because && binds tighter than ||, frames are cached when frame mode is off, while earlier
        // frames still wait in the cache for the flush (so they go out in the order and with the
        // spacing they were made at), or when both streams are in use and either has not produced
        // output yet. Otherwise they go straight to the wrapper. The same condition guards
        // sendVideoFrame.
        if (!frameMode.get() || !framesAudio.isEmpty() || (!hasVideo || !hasAudio) && Constants.VIDEO_USAGE && Constants.AUDIO_USAGE) {
            // A key frame empties the cache first, so the cache always starts at the most recent
            // key frame.
            lock();
            try {
                if (framesAudio.size() < cacheLimitFrames) {
                    if (keyframe) {
                        Logger.d(TAG, "Keyframe clearing audio cache");
                        framesAudio.clear();
                    }
                    framesAudio.add(new DittoAudioFrame(info, data, pts, keyframe, config));
                }
                else if (framesAudio.size() == cacheLimitFrames) {
                    framesAudio.clear();
                    Logger.w(TAG, "Frame audio cache size limit exceeded @ " + cacheLimitFrames);
                    cacheLimitError();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                unlock();
            }
            return;
        }
        boolean locked = false;
        // A frame comes here only when its stream's cache is empty (see above), so nothing is
        // drained first. The lock is tried only when another thread is recorded as its owner;
        // locked then decides whether to unlock.
        if (locker.get() != null && locker.get() != Thread.currentThread()) {
            locked = tryLock();
        }
        try {
            // Each frame is timed by its own timestamp, so cached frames keep their spacing; a
            // codec-config buffer carries none and takes the current time. The first audio frame
            // fixes the base time and goes out with time 0 after a 50 ms sleep. Later frames carry
            // microseconds since that base, and the call below divides them by 1000. For example,
            // 1,250,000 µs after the base is sent as 1250.
            long now = config ? getPTS() : pts;
            long time;
            if (audioFirst) {
                audioTime = now;
                Utilities.sleep(50);
                audioFirst = false;
                time = 0;
            }
            else time = (now - audioTime);
            if (!getDittoWrapper().sendAudioData(data, time / 1000, sampleRate, channelCount, 0, keyframe, config)) {
                Logger.e(TAG, "sendAudioData failed!");
                // Failures are counted in a row and reset by any success; once the count passes
                // FAILURE_THRESHOLD, failureThreshold runs. For example, a threshold of 5 trips on
                // the sixth failure in a row.
                if (audioFailures.incrementAndGet() > Constants.FAILURE_THRESHOLD) failureThreshold();
            }
            else audioFailures.set(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (locked) unlock();
        }
    }

    /**
     * Caches the frame or sends it directly under the same rules as sendAudioFrame, with its own
     * cache, counter and time base.
     */
    private void sendVideoFrame(MediaCodec.BufferInfo info, byte[] data, long pts, int width, int height, byte[] extraData, boolean keyframe, boolean config) {
        if (!frameMode.get() || !framesVideo.isEmpty() || (!hasVideo || !hasAudio) && Constants.VIDEO_USAGE && Constants.AUDIO_USAGE) {
            lock();
            try {
                if (framesVideo.size() < cacheLimitFrames) {
                    // A key frame empties the video cache first, so a later flush starts from a
                    // frame that can be decoded on its own.
                    if (keyframe) {
                        Logger.d(TAG, "Keyframe clearing video cache");
                        framesVideo.clear();
                    }
                    framesVideo.add(new DittoVideoFrame(info, data, pts, width, height, extraData, keyframe, config));
                }
                else if (framesVideo.size() == cacheLimitFrames) {
                    framesVideo.clear();
                    Logger.w(TAG, "Frame video cache size limit exceeded @ " + cacheLimitFrames);
                    cacheLimitError();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                unlock();
            }
            return;
        }
        boolean locked = false;
        if (locker.get() != null && locker.get() != Thread.currentThread()) {
            locked = tryLock();
        }
        try {
            // Timed as in sendAudioFrame, and sent with the frame's own size and extra data.
            long now = config ? getPTS() : pts;
            long time;
            if (videoFirst) {
                videoTime = now;
                Utilities.sleep(50);
                videoFirst = false;
                time = 0;
            }
            else time = (now - videoTime);
            // Microseconds since the video base are divided by 1000, so the wrapper receives
            // milliseconds.
            if (!getDittoWrapper().sendVideoData(data, time / 1000, width, height, extraData, keyframe, config)) {
                Logger.e(TAG, "sendVideoData failed!");
                if (videoFailures.incrementAndGet() > Constants.FAILURE_THRESHOLD) failureThreshold();
            }
            else videoFailures.set(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (locked) unlock();
        }
    }

    /**
     * Record-position callbacks are accepted but do nothing.
     */
    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    // region Misc

    private int increaseConnection() {
        // Returns the count after the increment, which startCapture compares with 1.
        int count = connections.incrementAndGet();
        Logger.d(TAG,  "Connection counter = " + count);
        return count;
    }

    private int decreaseConnection() {
        // Returns the count after the decrement; didStop then reads the counter again.
        int count = connections.decrementAndGet();
        Logger.d(TAG,  "Connection counter = " + count);
        return count;
    }

    /**
     * Waits on this object's monitor with no timeout until unstall or end notifies it. An
     * interrupt is printed and trigger's pass simply ends.
     */
    private void stall() {
        synchronized (this) {
            try {
                wait();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wakes any trigger blocked in stall; it is called before the first audio arrives and when the
     * loop ends.
     */
    private void unstall() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Runs once per error period: it sets error, warns the user with an alert when the activity is
     * in the foreground or a notification otherwise, then has the wrapper kill the connection on
     * the Ditto runner.
     */
    private void failureThreshold() {
        if (error) {
            Logger.w(TAG, "Cannot Handle Failure Threshold Upon Error");
            return;
        }
        Logger.e(TAG,  "Failure threshold reached (" + videoFailures.get() + " | " + audioFailures.get() + ")!");
        error = true;
        try {
            DittoActivity activity = getDittoActivity();
            if (activity.getIsForeground()) {
                AlertShower alert = new AlertShower(activity.getSupportFragmentManager(),
                        "FAILURE_THRESHOLD",
                        getDittoApplication().getStoppedReceiver(),
                        activity.getString(R.string.send_failure_body, getDittoApplication().getName(DittoRole.Receiver)),
                        ContextCompat.getColor(activity, R.color.color_error),
                        null,
                        activity.getString(R.string.okay),
                        "",
                        false);
                activity.runOnUiThread(alert);
            }
            else {
                boolean success = Utilities.showNotification(getDittoApplication(), getDittoApplication().getStoppedReceiver(), activity.getString(R.string.send_failure_body, getDittoApplication().getName(DittoRole.Receiver)), 2, false);
                if (success) Logger.v(TAG, "Notification success!");
                else Logger.v(TAG, "Notification failure!");
            }
            try {
                getDitto().run(new Runnable() {
                    @Override
                    public void run() {
                        if (!getDittoWrapper().kill()) Logger.e(TAG, "Could not disconnect when failure threshold was exceeded!");
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Monotonic clock in microseconds, used to stamp PCM reads and codec-config frames. For
     * example, 5000123456 ns becomes 5000123 µs.
     */
    private long getPTS() {
        long timeNS = System.nanoTime();
        return timeNS / 1000;
    }

    public static String getTag() { return TAG; }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean getIsStreaming() { return isStreaming; }

    // endregion

    private class DittoAudioBuffer {
        public ByteBuffer bytes;
        public int size;
        public boolean keyframe;
        public long pts;

        public DittoAudioBuffer(ByteBuffer bytes, int size, long pts) {
            this.bytes = bytes;
            this.size = size;
            this.pts = pts;
        }
    }

    /**
     * An encoded audio packet held in the cache, with the codec info, bytes, presentation time and
     * flags needed to send it later.
     */
    private class DittoAudioFrame {
        public MediaCodec.BufferInfo info;
        public byte[] dataArray;
        public long pts;
        public boolean keyframe;
        public boolean config;

        public DittoAudioFrame(MediaCodec.BufferInfo info, byte[] dataArray, long pts, boolean keyframe, boolean config) {
            this.info = info;
            this.dataArray = dataArray;
            this.pts = pts;
            this.keyframe = keyframe;
            this.config = config;
        }
    }

    /**
     * An encoded video frame held in the cache, together with the size and SPS and PPS bytes that
     * were current when it was encoded.
     */
    private class DittoVideoFrame {
        public MediaCodec.BufferInfo info;
        public byte[] dataArray;
        public long pts;
        public int width;
        public int height;
        public byte[] extraData;
        public boolean keyframe;
        public boolean config;

        public DittoVideoFrame(MediaCodec.BufferInfo info, byte[] dataArray, long pts, int width, int height, byte[] extraData, boolean keyframe, boolean config) {
            this.info = info;
            this.dataArray = dataArray;
            this.pts = pts;
            this.width = width;
            this.height = height;
            this.extraData = extraData;
            this.keyframe = keyframe;
            this.config = config;
        }
    }
}
