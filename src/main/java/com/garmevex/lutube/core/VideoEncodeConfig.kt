/*
 * Turns the recording settings into the MediaFormat that ScreenRecorder configures its video
 * encoder with, and renders them as a readable string for logs.
 */
package com.garmevex.lutube.core

import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * Settings of the video encoder used by [ScreenRecorder]. The encoder takes its input from a
 * Surface, so [toFormat] always asks for COLOR_FormatSurface.
 */
class VideoEncodeConfig(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val framerate: Int,
    val iframeInterval: Int,
    val codecName: String,
    val mimeType: String,
    val codecProfileLevel: MediaCodecInfo.CodecProfileLevel?
) {

    fun toFormat(): MediaFormat {
        val format = MediaFormat.createVideoFormat(mimeType, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval)
        val profileLevel = codecProfileLevel
        // Profile and level are set only as a pair, and only when both are nonzero; for example,
        // profile 8 with level 0 sets neither, leaving the choice to the encoder.
        if (profileLevel != null && profileLevel.profile != 0 && profileLevel.level != 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile)
            // MediaFormat.KEY_LEVEL is API 23; its value is the plain key "level".
            format.setInteger("level", profileLevel.level)
        }
        return format
    }

    override fun toString(): String {
        val profileLevel = codecProfileLevel
        // A null codecProfileLevel prints as null; otherwise its profile and level fields are
        // printed instead of the object's own toString.
        val pl = if (profileLevel == null) "null" else "profile=${profileLevel.profile}, level=${profileLevel.level}"
        return "VideoEncodeConfig{width=$width, height=$height, bitrate=$bitrate, framerate=$framerate, " +
            "iframeInterval=$iframeInterval, codecName='$codecName', mimeType='$mimeType', codecProfileLevel=$pl}"
    }
}
