package com.garmevex.lutube.ui.activity

import android.widget.TextView
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseActivity

/** A screen of text from strings.xml under the top bar. */
abstract class TextActivity(private val title: String, private val textId: Int) : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_text

    override fun initData() {}

    override fun initView() {
        setTop(title)
        findViewById<TextView>(R.id.tvText).setText(textId)
    }

    override fun start() {}
}
