/*
 * Binds each control to its SaveUtil value. The value is read once in initView to set the control,
 * and every change is written back at once.
 */
package com.garmevex.lutube.ui.activity

import android.widget.RadioGroup
import android.widget.Switch
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseActivity
import com.garmevex.lutube.utils.SaveUtil

/** The recorder's settings: shake to stop, keep recording on lock, countdown, frame rate. */
class SettingActivity : BaseActivity() {
    private val frames = mapOf(R.id.rbFrames15 to 15, R.id.rbFrames30 to 30, R.id.rbFrames60 to 60)

    override fun layoutId(): Int = R.layout.activity_setting

    override fun initData() {}

    override fun initView() {
        setTop("设置")
        findViewById<Switch>(R.id.swShake).apply {
            isChecked = SaveUtil.getShakeStop()
            setOnCheckedChangeListener { _, checked -> SaveUtil.setShakeStop(checked) }
        }
        findViewById<Switch>(R.id.swLock).apply {
            isChecked = SaveUtil.getLockContinue()
            setOnCheckedChangeListener { _, checked -> SaveUtil.setLockContinue(checked) }
        }
        findViewById<Switch>(R.id.swCountdown).apply {
            // Any nonzero delay shows as on, but turning it on always stores 3 and turning it off
            // stores 0; for example, a stored 5 becomes 3 after off and on.
            isChecked = SaveUtil.getDelayTime() != 0
            setOnCheckedChangeListener { _, checked -> SaveUtil.setDelayTime(if (checked) 3 else 0) }
        }
        findViewById<RadioGroup>(R.id.rgFrames).apply {
            // A stored rate other than 15, 30 or 60 checks no button. The listener is attached
            // afterwards, so restoring the saved rate does not write it back.
            frames.entries.firstOrNull { it.value == SaveUtil.getFrames() }?.let { check(it.key) }
            setOnCheckedChangeListener { _, id -> frames[id]?.let { SaveUtil.setFrames(it) } }
        }
    }

    override fun start() {}
}
