package com.garmevex.lutube.base

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.garmevex.lutube.R

/**
 * Screens give their layout and fill it in initData, initView and start, called in that order.
 */
abstract class BaseActivity : FragmentActivity() {
    val TAG: String = javaClass.simpleName

    abstract fun layoutId(): Int
    abstract fun initData()
    abstract fun initView()
    abstract fun start()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        initData()
        initView()
        start()
    }

    /**
     * Sets the title of the included top bar; its back button closes the screen.
     */
    fun setTop(title: String) {
        findViewById<TextView>(R.id.toolbar_title)?.text = title
        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.setOnClickListener { finish() }
    }
}
