/*
 * Turns camera bitmaps into a series of short H.264 MP4 files in the app cache, optionally with an
 * AAC microphone track, and returns the newest files when recording ends. The caller runs start,
 * then processFrame for each frame on one background thread, then stop or cleanup. processFrame
 * builds the encoder and muxer on first use, draws each bitmap onto the encoder's input surface
 * and drains encoded output into the current muxer. Every two seconds of frame time the segment is
 * closed and committed, and a new encoder and muxer are made. An audio thread writes into
 * whichever muxer is current, so muxer state is guarded by muxerLock.
 */
package me.didit.sdk.core.ml

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import me.didit.sdk.core.utils.SdkLogger
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Records video using MediaCodec to produce H.264 MP4 segments of ~2 seconds each.
 *
 * Keeps the last few segments (ring buffer). On completion, returns the last
 * [SEGMENTS_TO_UPLOAD] segments to the caller for upload.
 *
 * Each segment starts with an I-frame so it is independently decodable.
 */
class VideoSegmentRecorder(
    private val context: Context,
    /** When true, a parallel audio track is encoded from the microphone. */
    private val audioEnabled: Boolean = false
) {

    companion object {
        /**
         * Segment length in frame time, not wall time: processFrame compares it against frameCount
         * times the nominal frame period.
         */
        private const val SEGMENT_DURATION_MS = 2_000L
        /**
         * Number of newest segments that stop returns; every older committed file is deleted
         * there.
         */
        const val SEGMENTS_TO_UPLOAD = 2
        /**
         * Upper bound on committed files kept on disk during a session; pruneOldSegments deletes
         * the oldest beyond it.
         */
        private const val MAX_SEGMENTS_TO_KEEP = 10

        private const val VIDEO_MIME_TYPE = "video/avc"
        private const val VIDEO_BITRATE = 2_000_000 // 2 Mbps
        /**
         * Used both as the encoder's nominal rate and to turn frame counts into microseconds:
         * 1_000_000 / 15 gives 66_666 µs per frame after integer division.
         */
        private const val VIDEO_FRAME_RATE = 15
        /**
         * Key frame interval in seconds; in addition, each segment's file is filled from a freshly
         * started encoder.
         */
        private const val VIDEO_I_FRAME_INTERVAL = 1 // seconds

        // Audio track: AAC-LC, mono, 128 kbps.
        private const val AUDIO_MIME_TYPE = "audio/mp4a-latm"
        private const val AUDIO_SAMPLE_RATE = 44_100
        private const val AUDIO_CHANNEL_COUNT = 1
        private const val AUDIO_BITRATE = 128_000
    }

    /**
     * Gates processFrame; stop flips it with getAndSet so only the first stop call finalizes and
     * returns segments.
     */
    private val isActive = AtomicBoolean(false)
    /**
     * Increments once per segment and goes into the file name.
     */
    private val segmentIndex = AtomicInteger(0)
    /**
     * Committed, non-empty segment files in commit order, oldest at the head, so poll in
     * pruneOldSegments removes the oldest.
     */
    private val allSegments = ConcurrentLinkedQueue<File>()

    // Current encoder state
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var inputSurface: Surface? = null
    private var currentSegmentFile: File? = null
    /**
     * Video track index in the current muxer; -1 until the encoder reports its output format for
     * this segment.
     */
    private var trackIndex = -1
    private var isMuxerStarted = false
    /**
     * Counts frames over the whole session, not per segment; segment timing is derived from it, so
     * only start resets it.
     */
    private var frameCount = 0L
    /**
     * Frame-based time, frameCount times the frame period, at which the current segment began.
     */
    private var segmentStartTimeUs = 0L
    /**
     * Bitmap size rounded up to a multiple of 16, fixed each time the encoder is configured.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * False makes processFrame configure an encoder and open a segment on the next frame;
     * releaseEncoder clears it.
     */
    private var isEncoderConfigured = false

    // Synchronization lock for encoder output draining
    private val encoderLock = Any()
    // Separate lock for muxer access (shared with the audio thread)
    private val muxerLock = Any()

    // ── Audio (parallel track, AAC) ───────────────────────────────
    private var audioRecord: AudioRecord? = null
    private var audioEncoder: MediaCodec? = null
    private var audioThread: Thread? = null
    /**
     * Read by the video thread when deciding whether the muxer must wait for an audio track; true
     * only after recorder, encoder and thread were all set up.
     */
    @Volatile private var audioActive = false
    /**
     * Stop signal polled by the audio loop; start clears it before a new thread is launched.
     */
    private val audioStop = AtomicBoolean(false)
    // Cached format so the muxer can pick up the audio track when a segment
    // rotates mid-recording. The muxer creates a new file per segment but the
    // AAC encoder keeps running across rotations.
    private var audioFormat: MediaFormat? = null
    /**
     * Audio track index in the current muxer; reset to -1 whenever a muxer is opened or closed.
     */
    private var audioTrackIndex = -1

    /**
     * Starts a new recording session. Call once before processing frames.
     */
    fun start() {
        // A second start while active is ignored and leaves the running session untouched.
        if (isActive.get()) return
        segmentIndex.set(0)
        allSegments.clear()
        frameCount = 0L
        // Audio state is cleared before capture starts so a format from an earlier session cannot
        // be added to the new muxer.
        audioFormat = null
        audioTrackIndex = -1
        audioActive = false
        audioStop.set(false)
        // Audio starts before any frame, so its encoder may report its format before the first
        // muxer exists; startNewSegment then adds the cached format.
        if (audioEnabled) {
            startAudioCapture()
        }
        // Set last, so processFrame returns early until audio setup has finished or failed.
        isActive.set(true)
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[VideoSegmentRecorder] Started segmented recording")
        }
    }

    /**
     * Processes a single camera frame.
     * Draws it to the encoder surface and checks if segment rotation is needed.
     *
     * Must be called from the background thread (non-UI).
     */
    fun processFrame(bitmap: Bitmap) {
        if (!isActive.get()) return

        // The whole frame step runs under encoderLock so stop and cleanup cannot release the
        // encoder or muxer mid-frame.
        synchronized(encoderLock) {
            try {
                // Initialize encoder on first frame
                if (!isEncoderConfigured) {
                    // Size is taken from the first frame after each encoder setup; frames of other
                    // sizes are scaled into it by drawFrameToSurface.
                    videoWidth = alignTo16(bitmap.width)
                    videoHeight = alignTo16(bitmap.height)
                    // On failure nothing is opened and the frame is dropped; the next frame
                    // retries configuration.
                    if (!configureEncoder()) return
                    startNewSegment()
                }

                // Check segment rotation
                val elapsedUs = frameCount * (1_000_000L / VIDEO_FRAME_RATE) - segmentStartTimeUs
                if (elapsedUs >= SEGMENT_DURATION_MS * 1000L) {
                    rotateSegment()
                }

                // Draw frame to the encoder's input surface
                drawFrameToSurface(bitmap)

                // Drain encoder output
                drainEncoder(false)
                // Counted only after a successful draw and drain; an exception skips the
                // increment, so that frame does not advance segment time.
                frameCount++
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] Frame processing error: ${e.message}")
                }
            }
        }
    }

    /**
     * Stops recording and returns the last [SEGMENTS_TO_UPLOAD] segment files.
     * Older segments are cleaned up.
     *
     * Must be called from a background thread (may block during encoder drain).
     */
    fun stop(): List<File> {
        // A repeated call, or a call after cleanup, returns an empty list.
        if (!isActive.getAndSet(false)) return emptyList()

        // Stop audio FIRST so the encoder drains its remaining input
        // before we finalize the video segment / muxer close.
        stopAudioCapture()

        // Finalize and release are tried separately so a failed finalize still frees the encoder.
        synchronized(encoderLock) {
            try {
                finalizeCurrentSegment()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] finalize on stop failed: ${e.message}")
                }
            }
            try {
                releaseEncoder()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] encoder release failed: ${e.message}")
                }
            }
        }

        // Example: committed files A, B, C, D, E give D and E for upload and A, B, C are deleted;
        // with one file, it alone is returned.
        val segments = allSegments.toList()
        val toUpload = segments.takeLast(SEGMENTS_TO_UPLOAD)

        // Clean up old segments not being uploaded
        for (old in segments.dropLast(SEGMENTS_TO_UPLOAD)) {
            try { old.delete() } catch (_: Exception) {}
        }
        // Returned files are no longer tracked, so neither a later stop nor cleanup deletes them.
        allSegments.clear()

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[VideoSegmentRecorder] Stopped recording, ${toUpload.size} segments for upload")
        }
        return toUpload
    }

    /**
     * Full cleanup without returning segments.
     */
    fun cleanup() {
        // Unlike stop, this deletes every tracked file, including those a stop would have
        // returned and the segment still being recorded, and runs whether or not a session is
        // active.
        isActive.set(false)
        stopAudioCapture()
        synchronized(encoderLock) {
            closeMuxer()
            currentSegmentFile?.delete()
            currentSegmentFile = null
            releaseEncoder()
        }
        for (file in allSegments) {
            try { file.delete() } catch (_: Exception) {}
        }
        allSegments.clear()
        isEncoderConfigured = false
    }

    // ── Private Helpers ────────────────────────────────────────────

    /**
     * Rounds a dimension up to a multiple of 16 (required by H.264).
     */
    private fun alignTo16(value: Int): Int {
        // Adding 15 and masking off the low four bits rounds up, for example 1080 to 1088 while
        // 720 stays 720; the mask also clears the sign bit.
        return (value + 15) and 0x7FFFFFF0
    }

    private fun configureEncoder(): Boolean {
        return try {
            val format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, videoWidth, videoHeight).apply {
                // Surface input: frames reach the encoder by drawing on inputSurface rather than
                // by queuing buffers.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_I_FRAME_INTERVAL)
            }

            val mediaEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE)
            mediaEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface has to be created after configure and before start.
            inputSurface = mediaEncoder.createInputSurface()
            mediaEncoder.start()

            encoder = mediaEncoder
            isEncoderConfigured = true
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[VideoSegmentRecorder] Encoder configured: ${videoWidth}x${videoHeight}")
            }
            true
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to configure encoder: ${e.message}")
            }
            // The flag stays false so processFrame tries again with the next frame.
            isEncoderConfigured = false
            false
        }
    }

    private fun drawFrameToSurface(bitmap: Bitmap) {
        val surface = inputSurface ?: return
        // If the canvas cannot be locked the frame is skipped; unlock runs in finally so a draw
        // error does not leave the surface locked.
        val canvas = surface.lockCanvas(null) ?: return
        try {
            // The destination rectangle scales the whole bitmap to the aligned size, stretching it
            // slightly when the size was rounded up.
            canvas.drawBitmap(
                bitmap,
                Rect(0, 0, bitmap.width, bitmap.height),
                Rect(0, 0, videoWidth, videoHeight),
                null
            )
        } finally {
            surface.unlockCanvasAndPost(canvas)
        }
    }

    private fun startNewSegment() {
        try {
            val idx = segmentIndex.getAndIncrement()
            // Files go to the app cache directory; index plus current millis make up each name.
            val file = File(context.cacheDir, "document_segment_${idx}_${System.currentTimeMillis()}.mp4")
            currentSegmentFile = file

            val newMuxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Muxer swap and track reset happen under muxerLock so the audio thread never sees the
            // new muxer with stale track indices.
            synchronized(muxerLock) {
                muxer = newMuxer
                isMuxerStarted = false
                trackIndex = -1
                // Re-add the (still-running) audio encoder to the new muxer.
                audioTrackIndex = -1
                // The audio encoder outlives segments and reports its format once, so each new
                // muxer gets the audio track from the cached audioFormat; if none has arrived yet,
                // drainAudioEncoder adds it later.
                if (audioActive) {
                    val fmt = audioFormat
                    if (fmt != null) {
                        audioTrackIndex = newMuxer.addTrack(fmt)
                    }
                }
            }
            // Marks this segment's start in the same frame-based timeline that processFrame
            // checks.
            segmentStartTimeUs = frameCount * (1_000_000L / VIDEO_FRAME_RATE)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to start segment: ${e.message}")
            }
        }
    }

    private fun drainEncoder(endOfStream: Boolean) {
        // With no encoder or muxer, for example after a failed segment start, the drain does
        // nothing.
        val enc = encoder ?: return
        val mux = muxer ?: return

        // At end of stream the encoder is told no more surface input comes, and each dequeue waits
        // up to 10 ms instead of returning at once.
        if (endOfStream) {
            enc.signalEndOfInputStream()
        }

        val bufferInfo = MediaCodec.BufferInfo()

        while (true) {
            val outputIndex = enc.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10_000L else 0L)
            // Any other negative index, including try again later, ends this drain; outside end of
            // stream, pending output is picked up on the next frame.
            when {
                // The video track is added once per muxer, and the muxer starts only when every
                // expected track exists.
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    synchronized(muxerLock) {
                        if (trackIndex < 0) {
                            trackIndex = mux.addTrack(enc.outputFormat)
                        }
                        maybeStartMuxerLocked()
                    }
                }
                outputIndex >= 0 -> {
                    val outputBuffer: ByteBuffer = enc.getOutputBuffer(outputIndex) ?: continue

                    // Codec config data is not written as a sample, since the muxer takes it from
                    // the track format given to addTrack.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        bufferInfo.size = 0
                    }

                    if (bufferInfo.size > 0) {
                        synchronized(muxerLock) {
                            // Samples produced before the muxer starts, for example while it still
                            // waits for the audio track, are dropped.
                            if (isMuxerStarted && trackIndex >= 0) {
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                try {
                                    mux.writeSampleData(trackIndex, outputBuffer, bufferInfo)
                                } catch (_: Exception) {
                                    // Frame write failed, skip
                                }
                            }
                        }
                    }

                    // Every dequeued buffer goes back to the encoder, whether it was written or
                    // not.
                    enc.releaseOutputBuffer(outputIndex, false)

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break
                    }
                }
                else -> break // INFO_TRY_AGAIN_LATER
            }
        }
    }

    /** Caller MUST hold muxerLock. Starts the muxer if both tracks are known. */
    private fun maybeStartMuxerLocked() {
        // MediaMuxer needs all tracks added before start, so with audio active it waits for both
        // indices; whichever thread adds the last track starts it.
        if (isMuxerStarted) return
        if (trackIndex < 0) return
        if (audioActive && audioTrackIndex < 0) return
        try {
            muxer?.start()
            isMuxerStarted = true
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to start muxer: ${e.message}")
            }
        }
    }

    private fun closeMuxer() {
        synchronized(muxerLock) {
            // stop applies only to a started muxer; an unstarted one is just released.
            if (isMuxerStarted) {
                try { muxer?.stop() } catch (_: Exception) {}
            }
            try { muxer?.release() } catch (_: Exception) {}
            muxer = null
            isMuxerStarted = false
            // Resetting indices makes the next muxer get fresh tracks from its own addTrack calls.
            trackIndex = -1
            audioTrackIndex = -1
        }
    }

    private fun commitSegmentFile() {
        val file = currentSegmentFile
        // Only files with content are kept; an empty or missing file is deleted and never
        // returned.
        if (file != null && file.exists() && file.length() > 0) {
            allSegments.add(file)
            pruneOldSegments()
        } else {
            file?.delete()
        }
        currentSegmentFile = null
    }

    private fun finalizeCurrentSegment() {
        try {
            // Draining with end of stream flushes the remaining frames before the muxer stops, and
            // the file is checked only after the muxer has written it.
            drainEncoder(true)
            closeMuxer()
            commitSegmentFile()
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Error finalizing segment: ${e.message}")
            }
        }
    }

    private fun rotateSegment() {
        // Finalize current segment
        try {
            // Same steps as finalizeCurrentSegment, but errors are swallowed so rotation always
            // goes on to a new encoder.
            drainEncoder(true)
            closeMuxer()
            commitSegmentFile()
        } catch (_: Exception) {}

        // Release and reconfigure encoder for next segment
        releaseEncoder()
        // If reconfiguration fails, encoder stays null and isEncoderConfigured false, so the next
        // processFrame retries setup.
        if (configureEncoder()) {
            startNewSegment()
        }
    }

    private fun pruneOldSegments() {
        // Example: committing an eleventh file makes the size 11, so the oldest is polled and
        // deleted, leaving 10.
        while (allSegments.size > MAX_SEGMENTS_TO_KEEP) {
            val oldest = allSegments.poll()
            try { oldest?.delete() } catch (_: Exception) {}
        }
    }

    private fun releaseEncoder() {
        // The surface is released before the encoder that created it; clearing the flag makes the
        // next frame reconfigure.
        try { inputSurface?.release() } catch (_: Exception) {}
        inputSurface = null
        try { encoder?.release() } catch (_: Exception) {}
        encoder = null
        isEncoderConfigured = false
    }

    // ── Audio capture (AAC) ─────────────────────────────────

    @SuppressLint("MissingPermission")
    private fun startAudioCapture() {
        try {
            val minBuffer = AudioRecord.getMinBufferSize(
                AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // A non-positive size means this rate or format is not supported; audio is skipped and
            // recording stays video-only.
            if (minBuffer <= 0) {
                return
            }
            // At least 44_100 bytes, which for 16-bit mono at 44.1 kHz (88_200 bytes per second)
            // is half a second of samples.
            val bufferSize = maxOf(minBuffer, AUDIO_SAMPLE_RATE)
            val rec = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
            // A recorder that failed to initialize is released and audio is skipped.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                return
            }

            val format = MediaFormat.createAudioFormat(
                AUDIO_MIME_TYPE, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                // Matching the encoder's max input size to the read buffer lets one full read fit
                // in a single input buffer.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
            }
            val aacEnc = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
            aacEnc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            aacEnc.start()

            rec.startRecording()
            audioRecord = rec
            audioEncoder = aacEnc
            // Set only after recorder and encoder both run, so maybeStartMuxerLocked waits for an
            // audio track only when one can arrive.
            audioActive = true

            // The loop gets its recorder and encoder as arguments rather than reading the fields,
            // which stopAudioCapture sets to null.
            audioThread = Thread {
                audioLoop(rec, aacEnc, bufferSize)
            }.also { it.start() }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Audio capture unavailable: ${e.message}")
            }
            // Cleans up whatever was set up before the failure and leaves audioActive false.
            stopAudioCapture()
        }
    }

    private fun audioLoop(rec: AudioRecord, enc: MediaCodec, bufferSize: Int) {
        val pcm = ByteArray(bufferSize)
        val bufferInfo = MediaCodec.BufferInfo()

        try {
            while (!audioStop.get()) {
                // An error or empty read just loops again, still checking the stop flag.
                val read = rec.read(pcm, 0, bufferSize)
                if (read <= 0) continue

                // If no input buffer frees up within 10 ms this chunk of PCM is dropped, though
                // pending output is still drained.
                val inIdx = enc.dequeueInputBuffer(10_000L)
                if (inIdx >= 0) {
                    enc.getInputBuffer(inIdx)?.let {
                        it.clear()
                        it.put(pcm, 0, read)
                    }
                    // Timestamps are wall-clock microseconds from System.nanoTime at enqueue time.
                    enc.queueInputBuffer(inIdx, 0, read, System.nanoTime() / 1000, 0)
                }
                drainAudioEncoder(enc, bufferInfo, endOfStream = false)
            }
            // Signal EOS
            val inIdx = enc.dequeueInputBuffer(10_000L)
            // The end-of-stream flag is queued only if a buffer frees within 10 ms; the final
            // drain then waits up to 10 ms per dequeue.
            if (inIdx >= 0) {
                enc.queueInputBuffer(
                    inIdx, 0, 0, System.nanoTime() / 1000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
            }
            drainAudioEncoder(enc, bufferInfo, endOfStream = true)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Audio loop error: ${e.message}")
            }
        }
    }

    private fun drainAudioEncoder(
        enc: MediaCodec,
        bufferInfo: MediaCodec.BufferInfo,
        endOfStream: Boolean
    ) {
        while (true) {
            val outIdx = enc.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10_000L else 0L)
            when {
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    synchronized(muxerLock) {
                        // The format is cached on every change so later segments can add the audio
                        // track in startNewSegment.
                        audioFormat = enc.outputFormat
                        val m = muxer
                        // A track can only be added to a muxer that has not started; if the
                        // current one already has, audio joins at the next segment.
                        if (m != null && audioTrackIndex < 0 && !isMuxerStarted) {
                            audioTrackIndex = m.addTrack(enc.outputFormat)
                            maybeStartMuxerLocked()
                        }
                    }
                }
                outIdx >= 0 -> {
                    val ob = enc.getOutputBuffer(outIdx)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        bufferInfo.size = 0
                    }
                    if (bufferInfo.size > 0 && ob != null) {
                        synchronized(muxerLock) {
                            // Audio samples are written only while the current muxer has started
                            // with an audio track; otherwise they are dropped.
                            if (isMuxerStarted && audioTrackIndex >= 0) {
                                ob.position(bufferInfo.offset)
                                ob.limit(bufferInfo.offset + bufferInfo.size)
                                try {
                                    muxer?.writeSampleData(audioTrackIndex, ob, bufferInfo)
                                } catch (_: Exception) {}
                            }
                        }
                    }
                    enc.releaseOutputBuffer(outIdx, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
                else -> break
            }
        }
    }

    private fun stopAudioCapture() {
        // Setting the flag first lets the loop leave its read cycle, queue end of stream and drain
        // before recorder and encoder are released.
        audioStop.set(true)
        // The join waits at most one second; the release below goes ahead even if the thread is
        // still running.
        try { audioThread?.join(1_000) } catch (_: InterruptedException) {}
        audioThread = null
        audioRecord?.let {
            try {
                if (it.state == AudioRecord.STATE_INITIALIZED) it.stop()
            } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        audioRecord = null
        try {
            audioEncoder?.let {
                try { it.stop() } catch (_: Exception) {}
                it.release()
            }
        } catch (_: Exception) {}
        audioEncoder = null
        // Cleared together with the cached format so the next segment's muxer neither waits for
        // nor adds an audio track.
        audioActive = false
        audioFormat = null
    }

}
