package com.garmevex.lutube.core

import android.media.MediaFormat

/**
 * Settings of the AAC encoder used by [ScreenRecorder] for the microphone track.
 */
class AudioEncodeConfig(
    val codecName: String,
    val mimeType: String,
    val bitRate: Int,
    val sampleRate: Int,
    val channelCount: Int,
    val profile: Int
) {

    fun toFormat(): MediaFormat {
        val format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE)
        return format
    }

    override fun toString(): String {
        return "AudioEncodeConfig{codecName='$codecName', mimeType='$mimeType', bitRate=$bitRate, " +
            "sampleRate=$sampleRate, channelCount=$channelCount, profile=$profile}"
    }

    private companion object {
        /** Largest PCM chunk handed to the encoder in one input buffer, in bytes. */
        const val MAX_INPUT_SIZE = 16 * 1024
    }
}
