/*
 * Exercises MainActivity's bottom tabs and the mine tab under Robolectric. start() builds the
 * activity and runs idle(). visible() lists the classes of the fragments now visible, so each tab
 * click is checked by exactly which fragment shows. Some tests log in first so the header, logout
 * and account deletion have a user. Results are read from SaveUtil.token, from the backend through
 * call(), or from the next intent recorded by the shadow activity. Menu rows are addressed by
 * adapter position, so the tests depend on the menu order.
 */
package com.garmevex.lutube

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.lutube.ui.activity.ClauseActivity
import com.garmevex.lutube.ui.activity.CustomerServiceActivity
import com.garmevex.lutube.ui.activity.LoginActivity
import com.garmevex.lutube.ui.activity.MainActivity
import com.garmevex.lutube.ui.activity.PrivateActivity
import com.garmevex.lutube.ui.activity.SettingActivity
import com.garmevex.lutube.ui.activity.VideoListActivity
import com.garmevex.lutube.ui.activity.VipActivity
import com.garmevex.lutube.ui.activity.home.Home1Fragment
import com.garmevex.lutube.ui.activity.home.Home3Fragment
import com.garmevex.lutube.ui.activity.home.Home4Fragment
import com.garmevex.lutube.utils.SaveUtil
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    /**
     * The trailing idle() lets work posted during setup run before any view is read.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Filtering on isVisible matters because fragments added for other tabs can stay in the
     * fragment manager, and comparing a list also catches two fragments showing at once.
     */
    private fun MainActivity.visible() = supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass }

    @Test
    fun startShowsTheRecordTabAndEachTabItsFragment() {
        val activity = start()
        assertEquals(listOf(Home1Fragment::class.java), activity.visible())
        // Exactly one real banner item is expected on the record tab.
        assertEquals(1, activity.findViewById<Banner<*, *>>(R.id.mBanner).realCount)
        activity.findViewById<TextView>(R.id.tab2).performClick()
        assertEquals(listOf(Home3Fragment::class.java), activity.visible())
        activity.findViewById<TextView>(R.id.tab3).performClick()
        assertEquals(listOf(Home4Fragment::class.java), activity.visible())
        activity.findViewById<TextView>(R.id.tab1).performClick()
        assertEquals(listOf(Home1Fragment::class.java), activity.visible())
    }

    @Test
    fun mineShowsTheUserAndVersionAndLogsOut() {
        login("13800000002")
        val activity = start()
        activity.findViewById<TextView>(R.id.tab3).performClick()
        val id = activity.findViewById<TextView>(R.id.tvID)
        // The header fills in asynchronously, so the test polls for the ID first. The name it then
        // reads is built from the phone number used at login.
        waitUntil("user header") { id.text == "用户ID：1" }
        assertEquals("用户名称：用户13800000002", activity.findViewById<TextView>(R.id.tvName).text)
        assertEquals("版本1.0.0", activity.findViewById<TextView>(R.id.edition).text)

        val menu = activity.findViewById<RecyclerView>(R.id.rvMine)
        // Row 6 is the last of the seven rows; while logged in it logs out, clearing the token and
        // resetting the header.
        menu.row(6).performClick()
        assertNull(SaveUtil.token)
        assertEquals("用户ID：暂未登录", id.text)
        // Logged out, the same row asks for a login.
        menu.row(6).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deleteAccountDeletesItOnTheBackend() {
        val token = login()
        val activity = start()
        activity.findViewById<TextView>(R.id.tab3).performClick()
        // Row 5 deletes the account. The local token is cleared at once, while the backend side is
        // polled until /api/user returns null data for the old token.
        activity.findViewById<RecyclerView>(R.id.rvMine).row(5).performClick()
        assertNull(SaveUtil.token)
        waitUntil("account deleted") { call("/api/user", """{"token":"$token"}""").isNull("data") }
    }

    @Test
    fun mineHeaderAnswerAfterLeavingIsDropped() {
        login()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.tab3).performClick()
        // The activity is destroyed while the header request started by the tab click may still be
        // outstanding.
        controller.pause().stop().destroy()
        idle()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // Sleeps 25 ms on each of up to 200 rounds while the looper is idle, about 5 s at most, so
        // a late reply can be posted. The final idle() runs it against the destroyed activity, and
        // the test only requires that nothing throws.
        repeat(200) { if (looper.isIdle) Thread.sleep(25) }
        idle()
    }

    @Test
    fun mineMenuAndStatusRowsOpenTheirScreens() {
        val activity = start()
        activity.findViewById<TextView>(R.id.tab3).performClick()
        val menu = activity.findViewById<RecyclerView>(R.id.rvMine)
        val screens = listOf(VipActivity::class, SettingActivity::class, PrivateActivity::class, ClauseActivity::class,
            CustomerServiceActivity::class, LoginActivity::class, LoginActivity::class)
        // The seven screens match rows 0 to 6 in order; with no login, both row 5 and row 6 open
        // LoginActivity.
        screens.forEachIndexed { row, screen ->
            menu.row(row).performClick()
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // Each status view opens VideoListActivity with a type extra: tvPublish gives "3",
        // publishLayout "2", auditLayout "1" and deleteLayout "-1".
        mapOf(R.id.tvPublish to "3", R.id.publishLayout to "2", R.id.auditLayout to "1", R.id.deleteLayout to "-1").forEach { (view, type) ->
            activity.findViewById<android.view.View>(view).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(VideoListActivity::class.java.name, intent.component!!.className)
            assertEquals(type, intent.getStringExtra("type"))
        }
    }

    @Test
    fun statusListShowsThoseVideosAndPlaysOne() {
        login()
        upload("kept.mp4")
        upload("binned.mp4")
        // The second upload's id is 2, counting uploads from 1; status "-1" puts it in the list
        // that type "-1" opens below.
        call("/api/video/status", """{"token":"${SaveUtil.token}","file_id":2,"status":"-1"}""")
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), VideoListActivity::class.java).putExtra("type", "-1")
        val activity = Robolectric.buildActivity(VideoListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvList)
        // Only the moved video should be listed, so the count settles at 1 while kept.mp4 stays
        // out.
        waitUntil("recycle list") { list.adapter!!.itemCount == 1 }
        val row = list.row(0)
        assertEquals("binned.mp4", row.findViewById<TextView>(R.id.tvTitle).text)
        row.performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, play.component!!.className)
        // The play URL must lie under the test server's /files/ path.
        assertTrue(play.getStringExtra("url")!!.startsWith(server.baseUrl + "/files/"))
    }
}
