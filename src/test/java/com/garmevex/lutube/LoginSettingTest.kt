/*
 * Drives the login and settings screens under Robolectric and checks what they leave in SaveUtil.
 * The login test first taps with an empty phone field, so the stored token must stay null. It then
 * enters a number and waits for the activity to finish before it compares the stored token. The
 * settings test flips three switches and the 60-frame button, then reads the values back through
 * SaveUtil. A second SettingActivity checks that the saved choices are shown again and that
 * turning the countdown off resets the delay.
 */
package com.garmevex.lutube

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import com.garmevex.lutube.ui.activity.LoginActivity
import com.garmevex.lutube.ui.activity.SettingActivity
import com.garmevex.lutube.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LoginSettingTest : AppTest() {
    @Test
    fun loginKeepsTheTokenAndRefusesAnEmptyPhone() {
        // setup() takes the activity through create, start and resume; the toast is read only
        // after idle() so that posted work has run.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        idle()
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        assertNull(SaveUtil.token)

        activity.findViewById<EditText>(R.id.etPhone).setText("13900000000")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        // The activity finishing marks a completed login; a later login() for the same number must
        // return the token the screen saved.
        waitUntil("login") { activity.isFinishing }
        assertEquals(SaveUtil.token, login("13900000000"))
    }

    @Test
    fun settingsAreSavedForTheRecorderAndShownAgain() {
        // The delay starts at 0, so the countdown switch click below is what raises it to 3.
        assertEquals(0, SaveUtil.getDelayTime())
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        activity.findViewById<Switch>(R.id.swShake).performClick()
        activity.findViewById<Switch>(R.id.swLock).performClick()
        activity.findViewById<Switch>(R.id.swCountdown).performClick()
        activity.findViewById<RadioButton>(R.id.rbFrames60).performClick()
        assertTrue(SaveUtil.getShakeStop())
        assertTrue(SaveUtil.getLockContinue())
        assertEquals(3, SaveUtil.getDelayTime())
        assertEquals(60, SaveUtil.getFrames())

        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertTrue(again.findViewById<Switch>(R.id.swCountdown).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.rbFrames60).isChecked)
        // This second click turns the countdown off again, and the rbFrames30 check shows the
        // stored 60-frame choice still excludes it.
        again.findViewById<Switch>(R.id.swCountdown).performClick()
        assertEquals(0, SaveUtil.getDelayTime())
        assertFalse(again.findViewById<RadioButton>(R.id.rbFrames30).isChecked)
    }
}
