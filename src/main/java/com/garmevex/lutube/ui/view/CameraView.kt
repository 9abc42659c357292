package com.garmevex.lutube.ui.view

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

/**
 * Shows the preview of a [Camera]. The owner opens, switches and releases the camera; this view only
 * attaches the preview to its surface.
 */
@Suppress("DEPRECATION")
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var surfaceReady = false

    init {
        holder.addCallback(this)
    }

    /** Keeps [camera] and starts its preview now if the surface exists, else once it is created. */
    fun init(camera: Camera?) {
        if (camera == null) return
        this.camera = camera
        if (surfaceReady || holder.surface?.isValid == true) startPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        try {
            camera?.stopPreview()
        } catch (e: RuntimeException) {
            // The owner may already have released the camera.
        }
    }

    private fun startPreview() {
        val c = camera ?: return
        try {
            c.setPreviewDisplay(holder)
            c.startPreview()
        } catch (e: IOException) {
            Log.e(TAG, "setPreviewDisplay failed", e)
        } catch (e: RuntimeException) {
            Log.e(TAG, "startPreview failed", e)
        }
    }

    private companion object {
        const val TAG = "CameraView"
    }
}
