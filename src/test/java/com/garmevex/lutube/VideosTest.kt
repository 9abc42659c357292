/*
 * Tests the videos tab (Home3Fragment): listing, refresh, playback, selection mode, the recycle
 * bin, the row menu, saving as a non-member and refresh with the backend down. openVideos(rows)
 * builds MainActivity, switches to the second tab and polls until the adapter holds the expected
 * rows, because the list loads asynchronously. Each change made on screen is checked both in the
 * list and in backend state: videos() for the active list, videos("-1") for the bin,
 * server.orders, or the server's file directory. Row menus are reached through the last view added
 * to the shadow window manager, which is the menu just opened.
 */
package com.garmevex.lutube

import android.content.Context
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.lutube.ui.activity.MainActivity
import com.garmevex.lutube.ui.activity.home.Home3Fragment
import com.garmevex.lutube.utils.SaveUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wudao.supersend.viewcustom.ActionConfirmEditTextDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

class VideosTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var view: View
    /**
     * Looked up on every access, so it follows the current view.
     */
    private val list get() = view.findViewById<RecyclerView>(R.id.rvRecord)

    private fun openVideos(rows: Int) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tab2).performClick()
        // Read after the tab click so the fragment exists; first{} throws if it does not.
        view = activity.supportFragmentManager.fragments.first { it is Home3Fragment }.requireView()
        waitUntil("$rows rows") { list.adapter!!.itemCount == rows }
    }

    private fun click(id: Int) = view.findViewById<View>(id).performClick()

    /**
     * Reads titles by adapter position through row(), so the result follows list order.
     */
    private fun titles() = (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.tvTitle).text.toString() }

    @Test
    fun listShowsUploadsRefreshesAndPlaysARow() {
        login()
        upload("first.mp4")
        openVideos(1)
        upload("second.mp4")
        // The second upload comes after the list loaded, so only the refresh can bring it in.
        view.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        // Three seconds of clock time let the refresh start and its request go out before the
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("refresh") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("first.mp4", "second.mp4"), titles())

        list.row(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // The URL handed to the player is the backend's long_link for the second video, the same
        // order the list shows.
        assertEquals(videos().getJSONObject(1).getString("long_link"), intent.getStringExtra("url"))
        val player = Robolectric.buildActivity(PlayVideoActivity::class.java, intent).setup().get()
        // The player passes the URL unchanged to its VideoView.
        assertEquals(intent.getStringExtra("url"), shadowOf(player.findViewById<android.widget.VideoView>(R.id.videoView)).videoURIString)
    }

    @Test
    fun selectModeDeletesRecoversAndDeletesForGood() {
        login()
        listOf("a.mp4", "b.mp4", "c.mp4").forEach { upload(it) }
        openVideos(3)
        click(R.id.lin_video)
        // lin_video enters selection mode; deleting with nothing selected only shows a toast.
        click(R.id.lin_video_del)
        idle()
        assertEquals("请选择视频", ShadowToast.getTextOfLatestToast())

        list.row(0).performClick()
        list.row(1).performClick()
        click(R.id.lin_video_del)
        // Rows 0 and 1 (a and b) move to the bin, leaving one row, and the bin then holds 2.
        waitUntil("two in the recycle bin") { list.adapter!!.itemCount == 1 }
        assertEquals(2, videos("-1").length())

        click(R.id.video_recovery)
        waitUntil("recycle tab") { list.adapter!!.itemCount == 2 }
        assertEquals("恢复视频", view.findViewById<TextView>(R.id.text_video_recovery).text)
        list.row(0).performClick()
        // In the bin view the same button recovers the selected rows.
        click(R.id.lin_video_price)
        waitUntil("recovered") { list.adapter!!.itemCount == 1 }
        // Recovering bin row 0 brings back a, so the active list reads a then c.
        assertEquals(listOf("a.mp4", "c.mp4"), (0 until 2).map { videos().getJSONObject(it).getString("title") })

        list.row(0).performClick()
        click(R.id.lin_video_del)
        waitUntil("deleted for good") { list.adapter!!.itemCount == 0 }
        assertEquals(0, videos("-1").length())
        // Deleting b for good leaves 3 − 1 = 2 files in the server's storage directory.
        assertEquals(2, tmp.root.resolve("server").list()!!.size)
    }

    @Test
    fun saveToAlbumAsNonMemberOrdersTheChosenLevel() {
        login()
        upload("a.mp4")
        openVideos(1)
        click(R.id.lin_video)
        list.row(0).performClick()
        // For a non-member, this button opens a price pop-up instead of saving.
        click(R.id.lin_video_price)
        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.isShowing)
        // The third price option orders level_id=12.
        popup.contentView.findViewById<LinearLayout>(R.id.lin_price3).performClick()
        popup.contentView.findViewById<Button>(R.id.btn_purchase).performClick()
        waitUntil("order") { server.orders.size == 1 }
        assertTrue(server.orders[0], "level_id=12" in server.orders[0])
    }

    @Test
    fun rowMenuRenamesSavesAndDeletes() {
        login()
        upload("clip.mp4")
        openVideos(1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        fun menu(item: Int) {
            list.row(0).findViewById<View>(R.id.ivMore).performClick()
            // The last window added is the row menu that ivMore just opened.
            windows.views.last().findViewById<TextView>(item).performClick()
            idle()
        }

        menu(R.id.tvRename)
        val dialog = ShadowDialog.getLatestDialog() as ActionConfirmEditTextDialog
        dialog.findViewById<EditText>(R.id.etContent).setText("holiday")
        dialog.findViewById<Button>(R.id.btnConfirm).performClick()
        waitUntil("renamed") { titles() == listOf("holiday") }
        // Confirming closes the rename dialog, and the new title shows in the list.
        assertFalse(dialog.isShowing)

        menu(R.id.tvSave)
        // Saved videos go into the public "Tools" directory.
        val tools = Environment.getExternalStoragePublicDirectory("Tools")
        waitUntil("download") { ShadowToast.getTextOfLatestToast() == "下载成功" }
        val saved = tools.listFiles()!!.single()
        // The file name starts with the new title and ends in video.mp4; the file holds 64 bytes.
        assertTrue(saved.name, saved.name.startsWith("holiday") && saved.name.endsWith("video.mp4"))
        assertEquals(64L, saved.length())

        menu(R.id.tvDelete)
        waitUntil("to the recycle bin") { list.adapter!!.itemCount == 0 }
        // Row-menu delete moves the video to the bin with its renamed title.
        assertEquals("holiday", videos("-1").getJSONObject(0).getString("title"))
    }

    @Test
    fun recycleRowMenuRecoversAndDeletesForGood() {
        login()
        upload("a.mp4")
        upload("b.mp4")
        // One call with an array of ids moves both uploads (1 and 2) to the bin, so the normal
        // list opens empty.
        call("/api/video/status", """{"token":"${SaveUtil.token}","file_id":[1,2],"status":"-1"}""")
        openVideos(0)
        click(R.id.video_recovery)
        waitUntil("recycle tab") { list.adapter!!.itemCount == 2 }
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        list.row(0).findViewById<View>(R.id.ivMore).performClick()
        windows.views.last().findViewById<TextView>(R.id.tvRecover).performClick()
        waitUntil("recovered") { list.adapter!!.itemCount == 1 }
        assertEquals("a.mp4", videos().getJSONObject(0).getString("title"))
        list.row(0).findViewById<View>(R.id.ivMore).performClick()
        windows.views.last().findViewById<TextView>(R.id.tvDeleteComplete).performClick()
        waitUntil("deleted for good") { list.adapter!!.itemCount == 0 }
        // One video was recovered and one deleted for good, so one remains across both lists.
        assertEquals(1, videos().length() + videos("-1").length())
    }

    @Test
    fun refreshEndsWhenTheBackendIsDown() {
        openVideos(0)
        // Stopped after the empty list loaded, so the refresh request below fails.
        server.stop()
        val refresh = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoRefresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Each poll advances the clock 500 ms so the refresh can finish; afterwards the list must
        // still be empty.
        waitUntil("refresh finished") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            !refresh.isRefreshing
        }
        assertEquals(0, list.adapter!!.itemCount)
    }
}
