/*
 * Reads and writes each setting directly in a private SharedPreferences file, fetched again on
 * every access from the application context, so nothing is cached here. Writes use apply, which
 * updates memory at once and disk later, so a read right after a write already sees the new value.
 */
package com.garmevex.lutube.utils

import android.content.Context
import android.content.SharedPreferences
import com.garmevex.lutube.base.BaseApplication

/**
 * The user's login and choices, kept in SharedPreferences.
 */
object SaveUtil {
    private val sp: SharedPreferences
        get() = BaseApplication.mContext.getSharedPreferences("lutube", Context.MODE_PRIVATE)

    /**
     * Null until a login stores a value; setting null removes the key.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(value) = sp.edit().putString("token", value).apply()

    /** True for landscape (orientation 1). */
    fun IsOrientation(): Boolean = getOrientation() == 1

    /** 1 landscape, 2 portrait. */
    fun getOrientation(): Int = sp.getInt("orientation", 1)
    /**
     * The value is not checked, so any int is stored.
     */
    fun setOrientation(orientation: Int) = sp.edit().putInt("orientation", orientation).apply()

    /** Quality 1..3; 0 until one is chosen. */
    fun getVideo(): Int = sp.getInt("video", 0)
    fun setVideo(video: Int) = sp.edit().putInt("video", video).apply()

    /**
     * Audio, camera, shake-stop and lock-continue all read false until they are set.
     */
    fun getAudio(): Boolean = sp.getBoolean("audio", false)
    fun setAudio(audio: Boolean) = sp.edit().putBoolean("audio", audio).apply()

    fun getCamera(): Boolean = sp.getBoolean("camera", false)
    fun setCamera(camera: Boolean) = sp.edit().putBoolean("camera", camera).apply()

    /** Countdown before recording in seconds; 0 starts at once. */
    fun getDelayTime(): Int = sp.getInt("delayTime", 0)
    fun setDelayTime(delayTime: Int) = sp.edit().putInt("delayTime", delayTime).apply()

    /**
     * Reads 30 until a value is stored.
     */
    fun getFrames(): Int = sp.getInt("frames", 30)
    fun setFrames(frames: Int) = sp.edit().putInt("frames", frames).apply()

    fun getShakeStop(): Boolean = sp.getBoolean("shakeStop", false)
    fun setShakeStop(shakeStop: Boolean) = sp.edit().putBoolean("shakeStop", shakeStop).apply()

    fun getLockContinue(): Boolean = sp.getBoolean("lockContinue", false)
    fun setLockContinue(lockContinue: Boolean) = sp.edit().putBoolean("lockContinue", lockContinue).apply()
}
