package com.garmevex.lutube.utils

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import com.garmevex.lutube.R

/**
 * The 3-2-1 countdown shown before a delayed recording. There is one instance: [initAnimal] hands
 * it the views, [clickAnimal] runs the countdown (one image per second on the main thread) and then
 * calls the [OnFinishListener].
 */
class CountDownAnimUtil private constructor() {

    abstract class OnFinishListener {
        abstract fun finish()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var imageView: ImageView? = null
    private var layout: View? = null
    private var listener: OnFinishListener? = null

    fun setOnFinishListener(l: OnFinishListener) {
        listener = l
    }

    /** Starts the countdown from the beginning, dropping any countdown still running. */
    private fun begin() {
        handler.removeCallbacksAndMessages(null)
        layout?.visibility = View.VISIBLE
        showStep(0)
    }

    private fun showStep(step: Int) {
        if (step >= FRAMES.size) {
            imageView?.clearAnimation()
            layout?.visibility = View.GONE
            listener?.finish()
            return
        }
        imageView?.let {
            it.setImageResource(FRAMES[step])
            it.clearAnimation()
            it.startAnimation(stepAnimation())
        }
        handler.postDelayed({ showStep(step + 1) }, STEP_MS)
    }

    private fun stepAnimation(): Animation {
        val set = AnimationSet(true)
        set.addAnimation(
            ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        )
        set.addAnimation(AlphaAnimation(0.2f, 1f))
        set.duration = ANIM_MS
        return set
    }

    companion object {
        private const val STEP_MS = 1000L
        private const val ANIM_MS = 500L
        private val FRAMES = intArrayOf(R.drawable.img_count_3, R.drawable.img_count_2, R.drawable.img_count_1)
        private val instance: CountDownAnimUtil by lazy { CountDownAnimUtil() }

        /** Keeps [iv] (the countdown image) and [layout] (shown while counting); returns the instance. */
        fun initAnimal(iv: ImageView, layout: View): CountDownAnimUtil {
            instance.imageView = iv
            instance.layout = layout
            return instance
        }

        /** Runs (or restarts) the countdown; the listener's finish() follows three seconds later. */
        fun clickAnimal() {
            val util = instance
            if (Looper.myLooper() == Looper.getMainLooper()) util.begin() else util.handler.post { util.begin() }
        }
    }
}
