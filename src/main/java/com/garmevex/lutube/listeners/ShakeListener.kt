package com.garmevex.lutube.listeners

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Reports a shake of the device. An accelerometer listener is registered on construction when the
 * device has an accelerometer. A shake is a jump in acceleration between two readings, or an
 * acceleration well beyond gravity; shakes closer than [MIN_INTERVAL_NS] apart are reported once.
 */
class ShakeListener(context: Context) {

    fun interface OnShakeListener {
        fun onShake()
    }

    private var listener: OnShakeListener? = null
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var hasLast = false
    private var lastShakeNs = 0L
    private var hasShaken = false

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            handle(event)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    init {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sensor != null) manager?.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun setOnShakeListener(l: OnShakeListener) {
        listener = l
    }

    private fun handle(event: SensorEvent) {
        if (event.values.size < 3) return
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        val delta = if (hasLast) sqrt(sq(x - lastX) + sq(y - lastY) + sq(z - lastZ)) else 0f
        val beyondGravity = abs(sqrt(sq(x) + sq(y) + sq(z)) - SensorManager.GRAVITY_EARTH)
        lastX = x
        lastY = y
        lastZ = z
        hasLast = true
        if (delta < DELTA_THRESHOLD && beyondGravity < GRAVITY_THRESHOLD) return
        if (hasShaken && event.timestamp - lastShakeNs < MIN_INTERVAL_NS) return
        hasShaken = true
        lastShakeNs = event.timestamp
        listener?.onShake()
    }

    private fun sq(v: Float) = v * v

    private companion object {
        /** Change between two readings, in m/s², that counts as a shake. */
        const val DELTA_THRESHOLD = 15f
        /** Acceleration beyond gravity, in m/s², that counts as a shake. */
        const val GRAVITY_THRESHOLD = 12f
        const val MIN_INTERVAL_NS = 1_000_000_000L
    }
}
