package com.garmevex.lutube.core

import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records a [VirtualDisplay] (and the microphone when [audio] is given) into an MP4 at [savedPath].
 * [start] creates the file at once and encodes on one background thread, which runs until [quit]
 * joins it. That thread releases everything, then calls [Callback.onStop] exactly once (null after a
 * clean stop, else the error that ended it). Callbacks run on the recording thread (onStop on the
 * caller of [quit] if [start] never ran).
 * Samples that come out before the muxer has started (it needs every track's format first) are
 * copied and queued, up to [MAX_PENDING], and written once it starts; any beyond that are dropped.
 */
class ScreenRecorder(
    private val video: VideoEncodeConfig,
    private val audio: AudioEncodeConfig?,
    private val display: VirtualDisplay?,
    dstPath: String
) {
    val savedPath: String = dstPath

    interface Callback {
        fun onStop(error: Throwable?)
        fun onStart()
        fun onRecording(presentationTimeUs: Long)
    }

    private class Pending(val track: Int, val data: ByteBuffer, val info: MediaCodec.BufferInfo)

    @Volatile private var callback: Callback? = null
    private val quitting = AtomicBoolean(false)
    private val stopNotified = AtomicBoolean(false)
    private var thread: Thread? = null
    private var startError: Exception? = null

    // Owned by the recording thread once it runs.
    private var muxer: MediaMuxer? = null
    private var videoEncoder: MediaCodec? = null
    private var audioEncoder: MediaCodec? = null
    private var audioRecord: AudioRecord? = null
    private var surface: Surface? = null
    private var videoTrack = -1
    private var audioTrack = -1
    private var muxerStarted = false
    private var videoEos = false
    private var audioEos = false
    private var audioEosQueued = false
    private var lastAudioPtsUs = 0L
    private var pcm = ByteArray(0)
    private val pending = ArrayList<Pending>()
    private val info = MediaCodec.BufferInfo()

    fun setCallback(cb: Callback) {
        callback = cb
    }

    /** Creates the output file, then starts the recording thread. Only the first call counts. */
    fun start() {
        if (thread != null || quitting.get()) return
        try {
            muxer = MediaMuxer(savedPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            startError = e
        }
        val t = Thread({ record() }, "ScreenRecorder")
        thread = t
        t.start()
    }

    /** Stops the recording and waits for the thread to finish. Further calls do nothing. */
    fun quit() {
        if (!quitting.compareAndSet(false, true)) return
        val t = thread
        if (t == null) {
            // Never started: nothing to encode, still report the stop once.
            notifyStop(release())
            return
        }
        // From a callback on the recording thread itself, the loop simply ends after it returns.
        if (t !== Thread.currentThread()) {
            try {
                t.join(JOIN_TIMEOUT_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun record() {
        var error: Throwable? = null
        try {
            startError?.let { throw it }
            prepareVideo()
            audio?.let { prepareAudio(it) }
            callback?.onStart()
            while (!quitting.get()) {
                if (audioEncoder != null) feedAudio()
                drainAll()
            }
            finishStreams()
        } catch (e: Throwable) {
            Log.e(TAG, "recording failed", e)
            error = e
        }
        val releaseError = try { release() } catch (e: Throwable) { e }
        notifyStop(error ?: releaseError)
    }

    private fun prepareVideo() {
        val codec = createEncoder(video.codecName, video.mimeType)
        videoEncoder = codec
        codec.configure(video.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        surface = codec.createInputSurface()
        codec.start()
        // The surface is null under Robolectric; the display then simply shows nothing.
        display?.setSurface(surface)
    }

    private fun prepareAudio(config: AudioEncodeConfig) {
        val channelMask = if (config.channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        pcm = ByteArray(PCM_CHUNK_SAMPLES * 2 * config.channelCount)
        val minSize = AudioRecord.getMinBufferSize(config.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, config.sampleRate, channelMask,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, pcm.size * 4)
        )
        audioRecord = record
        // Without the RECORD_AUDIO permission the record stays uninitialized.
        check(record.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord not initialized" }
        val codec = createEncoder(config.codecName, config.mimeType)
        audioEncoder = codec
        codec.configure(config.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        record.startRecording()
    }

    private fun createEncoder(name: String, mimeType: String): MediaCodec = try {
        MediaCodec.createByCodecName(name)
    } catch (e: Exception) {
        Log.w(TAG, "no codec named $name, falling back to $mimeType", e)
        MediaCodec.createEncoderByType(mimeType)
    }

    /** Moves one chunk of microphone PCM into the audio encoder, or the end of stream after quit. */
    private fun feedAudio() {
        val codec = audioEncoder ?: return
        if (audioEosQueued) return
        val index = codec.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return
        if (quitting.get()) {
            codec.queueInputBuffer(index, 0, 0, nextAudioPts(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            audioEosQueued = true
            return
        }
        val buffer = checkNotNull(codec.getInputBuffer(index)) { "no audio input buffer" }
        buffer.clear()
        val read = audioRecord!!.read(pcm, 0, minOf(pcm.size, buffer.remaining()))
        check(read >= 0) { "AudioRecord.read failed: $read" }
        buffer.put(pcm, 0, read)
        codec.queueInputBuffer(index, 0, read, nextAudioPts(), 0)
    }

    /** System.nanoTime() in µs, kept strictly increasing as the muxer requires. */
    private fun nextAudioPts(): Long {
        lastAudioPtsUs = maxOf(System.nanoTime() / 1000, lastAudioPtsUs + 1)
        return lastAudioPtsUs
    }

    /** Drains both encoders once; returns how many buffers or format changes were handled. */
    private fun drainAll(): Int {
        var handled = 0
        videoEncoder?.let { if (!videoEos) handled += drain(it, true) }
        audioEncoder?.let { if (!audioEos) handled += drain(it, false) }
        return handled
    }

    /**
     * After quit: signals the end of input and drains until both encoders report end of stream,
     * or nothing comes out for a while (a surface encoder may never report it, e.g. Robolectric).
     */
    private fun finishStreams() {
        runCatching { videoEncoder?.signalEndOfInputStream() }
        var idle = 0
        val deadline = System.nanoTime() + FINISH_TIMEOUT_MS * 1_000_000
        while ((!videoEos || (audioEncoder != null && !audioEos)) && idle < MAX_IDLE_DRAINS && System.nanoTime() < deadline) {
            feedAudio()
            idle = if (drainAll() > 0) 0 else idle + 1
        }
    }

    private fun drain(codec: MediaCodec, isVideo: Boolean): Int {
        var handled = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return handled
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> addTrack(codec.outputFormat, isVideo)
                index >= 0 -> {
                    writeSample(codec, index, isVideo)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        if (isVideo) videoEos = true else audioEos = true
                        return handled + 1
                    }
                }
                // INFO_OUTPUT_BUFFERS_CHANGED: getOutputBuffer(index) needs no action.
            }
            handled++
        }
    }

    private fun addTrack(format: MediaFormat, isVideo: Boolean) {
        val mux = muxer ?: throw IllegalStateException("no muxer")
        check(!muxerStarted && (if (isVideo) videoTrack else audioTrack) < 0) { "output format changed twice" }
        if (isVideo) videoTrack = mux.addTrack(format) else audioTrack = mux.addTrack(format)
        if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) {
            mux.start()
            muxerStarted = true
            for (p in pending) writeToMuxer(p.track, p.data, p.info)
            pending.clear()
        }
    }

    private fun writeSample(codec: MediaCodec, index: Int, isVideo: Boolean) {
        val track = if (isVideo) videoTrack else audioTrack
        val buffer = codec.getOutputBuffer(index)
        val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
        if (!isConfig && info.size > 0 && buffer != null && track >= 0) {
            buffer.position(info.offset)
            buffer.limit(info.offset + info.size)
            if (muxerStarted) {
                writeToMuxer(track, buffer, info)
            } else if (pending.size < MAX_PENDING) {
                val copy = ByteBuffer.allocateDirect(info.size)
                copy.put(buffer).flip()
                val copyInfo = MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
                pending.add(Pending(track, copy, copyInfo))
            }
        }
        codec.releaseOutputBuffer(index, false)
    }

    private fun writeToMuxer(track: Int, data: ByteBuffer, sample: MediaCodec.BufferInfo) {
        muxer!!.writeSampleData(track, data, sample)
        if (track == videoTrack) callback?.onRecording(sample.presentationTimeUs)
    }

    /** Stops and releases everything; returns the error of a started muxer that failed to stop. */
    private fun release(): Throwable? {
        runCatching { display?.setSurface(null) }
        videoEncoder?.let { runCatching { it.stop() }; runCatching { it.release() } }
        audioEncoder?.let { runCatching { it.stop() }; runCatching { it.release() } }
        audioRecord?.let { runCatching { it.stop() }; runCatching { it.release() } }
        runCatching { surface?.release() }
        // stop() throws on a muxer that never started, so it is only called on a started one.
        val error = if (muxerStarted) runCatching { muxer?.stop() }.exceptionOrNull() else null
        runCatching { muxer?.release() }
        videoEncoder = null; audioEncoder = null; audioRecord = null; surface = null; muxer = null
        muxerStarted = false
        pending.clear()
        return error
    }

    private fun notifyStop(error: Throwable?) {
        if (stopNotified.compareAndSet(false, true)) callback?.onStop(error)
    }

    private companion object {
        const val TAG = "ScreenRecorder"
        const val TIMEOUT_US = 10_000L // dequeue timeout, 10 ms
        const val JOIN_TIMEOUT_MS = 4_000L
        const val FINISH_TIMEOUT_MS = 1_000L // longest final drain after quit
        const val MAX_IDLE_DRAINS = 5 // empty drain rounds that end the final drain
        const val MAX_PENDING = 256
        const val PCM_CHUNK_SAMPLES = 2048 // ~46 ms at 44.1 kHz
    }
}
