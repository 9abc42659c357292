/*
 * Checks the VIP screen. start() opens VipActivity and waits for three price levels to load into
 * VipPriceAdapter, and checks() reads each level's check flag in list order. Choosing a level
 * through its list row or its price card moves the check mark. Purchasing posts an order whose
 * text carries the chosen level_id, and that same order text must then appear as
 * PayTask.lastOrderInfo. Without a login, purchasing shows a toast and posts no order.
 */
package com.garmevex.lutube

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.garmevex.lutube.bean.VipListResponse
import com.garmevex.lutube.ui.activity.VipActivity
import com.garmevex.lutube.ui.adapter.VipPriceAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class VipActivityTest : AppTest() {
    private fun start(): Pair<VipActivity, VipPriceAdapter> {
        val activity = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.rvPrice).adapter as VipPriceAdapter
        // Levels load asynchronously; all three must be present before rows or cards are used.
        waitUntil("levels") { adapter.data.size == 3 }
        return activity to adapter
    }

    private fun checks(adapter: VipPriceAdapter) = adapter.data.map(VipListResponse.DataBean::check)

    @Test
    fun levelsLoadAndTheChosenOneIsOrderedAndPaid() {
        login()
        val (activity, adapter) = start()
        assertEquals("￥18.00", activity.findViewById<TextView>(R.id.tvPrice1).text)
        assertEquals("￥168.00", activity.findViewById<TextView>(R.id.tvPrice3).text)
        // The first level is checked by default.
        assertEquals(listOf(true, false, false), checks(adapter))

        // Row 2 is the third level: its check mark moves, its card lin_price3 becomes selected,
        // and ordering it sends level_id=12.
        activity.findViewById<RecyclerView>(R.id.rvPrice).row(2).performClick()
        waitUntil("check mark moved") { checks(adapter) == listOf(false, false, true) }
        assertTrue(activity.findViewById<LinearLayout>(R.id.lin_price3).isSelected)
        activity.findViewById<Button>(R.id.btn_purchase).performClick()
        waitUntil("order") { server.orders.size == 1 }
        assertTrue(server.orders[0], "level_id=12" in server.orders[0])
        waitUntil("pay stand-in") { PayTask.lastOrderInfo == server.orders[0] }

        // A card chooses too, without reloading the list.
        activity.findViewById<LinearLayout>(R.id.lin_price2).performClick()
        activity.findViewById<Button>(R.id.btn_purchase).performClick()
        waitUntil("second order") { server.orders.size == 2 }
        assertTrue(server.orders[1], "level_id=11" in server.orders[1])
    }

    @Test
    fun purchaseWithoutLoginAsksToLogIn() {
        val (activity, _) = start()
        activity.findViewById<Button>(R.id.btn_purchase).performClick()
        waitUntil("login toast") { ShadowToast.getTextOfLatestToast() == "请登录" }
        // The purchase stopped at the login toast, so no order reached the server.
        assertEquals(0, server.orders.size)
    }
}
