/*
 * Runs the membership purchase screen: it loads the member levels from the server and shows them
 * both in a list adapter and on three fixed price cards. It keeps the chosen level in levelId, and
 * on the purchase button posts an order for that level and passes the returned order string to the
 * Alipay PayTask on a worker thread. Selection state is shared across callbacks: selectedPosition
 * is the chosen index, checkedPosition the row last marked, memberList the last received levels
 * and levelId what requestOrder sends. A tap on a list row changes selectedPosition and refetches
 * the list, whose response re-marks, re-highlights and refills everything; a tap on a card only
 * goes through iniPrice.
 */
package com.garmevex.lutube.ui.activity

import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseActivity
import com.garmevex.lutube.bean.OrderResponse
import com.garmevex.lutube.bean.PublicBean
import com.garmevex.lutube.bean.VipListResponse
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.ui.adapter.RightsAdapter
import com.garmevex.lutube.ui.adapter.VipPriceAdapter
import com.garmevex.lutube.ui.adapter.VipRemarkAdapter
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.SaveUtil
import com.garmevex.lutube.utils.toast
import com.google.gson.Gson
import com.wudao.supersend.utils.Logger
import org.json.JSONObject

class VipActivity : BaseActivity() {
    /**
     * Used only as the what field of the message that carries the payment result to mHandler;
     * nothing assigns it after this, so it stays 0.
     */
    private var SDK_PAY_FLAG = 0
    /**
     * Index of the chosen level in the latest list, used both to mark bean.data and to pick the
     * highlighted card; starting at 0 makes the first response select the first level.
     */
    private var selectedPosition = 0
    private val priceAdapter = VipPriceAdapter()
    /**
     * Replaced by each successful list response rather than filled in place; iniPrice reads ids
     * from it by card index.
     */
    private var memberList: MutableList<VipListResponse.DataBean> = ArrayList()
    private val rightsList: MutableList<PublicBean> = ArrayList() //会员权益
    private val remarkList: MutableList<PublicBean> = ArrayList() //会员备注
    /**
     * Sent as level_id if the purchase button is pressed before any list response or tap has
     * replaced it.
     */
    private var levelId = 10
    /**
     * Index of the row marked checked by the previous list response, or -1 before any response has
     * been handled.
     */
    private var checkedPosition = -1
    /**
     * True until the first list response has set levelId.
     */
    private var isFirstList = true
    override fun layoutId(): Int {
        return R.layout.activity_vip
    }

    /**
     * Builds the fixed content of the rights and remark lists that initView hands to their
     * adapters; clearing first keeps a repeated call from doubling the entries.
     */
    override fun initData() {
        rightsList.clear()
        rightsList.add(PublicBean(R.drawable.img_rights1))
        rightsList.add(PublicBean(R.drawable.img_rights2))
        rightsList.add(PublicBean(R.drawable.img_rights3))
        rightsList.add(PublicBean(R.drawable.img_rights4))
        rightsList.add(PublicBean(R.drawable.img_rights5))
        rightsList.add(PublicBean(R.drawable.img_rights6))
        rightsList.add(PublicBean(R.drawable.img_rights7))

        remarkList.clear()
        remarkList.add(PublicBean(1, "1.购买会员需先查看会员专属权益；"))
        remarkList.add(PublicBean(2, "2.软件为录屏工具，如有问题联系客服；"))
        remarkList.add(PublicBean(3, "3.客服工作时间9：00-18：00；"))
        remarkList.add(PublicBean(4, "4.活动最终解释权归公司所有；"))
        remarkList.add(PublicBean(5, "5.客服邮箱：support@mail.example"))
    }

    override fun initView() {
        setTop("会员中心")

        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.setImageDrawable(
                ContextCompat.getDrawable(
                        this, R.drawable.write_back_2
                )
        )
        findViewById<RecyclerView>(R.id.rvPrice).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvPrice).adapter = priceAdapter
        // A tap stores the level's id at once, so a purchase before the refetch returns still uses
        // it, then reloads the list so the check mark and cards follow the new position. Example:
        // tapping row 2 sets selectedPosition to 2, and the response highlights card 3 and moves
        // the check from the previously checked row to row 2.
        priceAdapter.setOnItemClickListener { adapter, view, position ->
            levelId = priceAdapter.data[position].id
            selectedPosition = position
            requestVipList()
        }
        // Orders whatever levelId holds at the moment of the tap.
        findViewById<Button>(R.id.btn_purchase).setOnClickListener {
            Log.d(TAG, "initView: +++++++++++++$levelId")
            requestOrder()
        }
        //会员权益
        findViewById<RecyclerView>(R.id.rvRights).layoutManager = LinearLayoutManager(this)
        val rightsAdapter = RightsAdapter()
        rightsAdapter.setList(rightsList)
        findViewById<RecyclerView>(R.id.rvRights).adapter = rightsAdapter

        //会员备注
        findViewById<RecyclerView>(R.id.rvRemark).layoutManager = LinearLayoutManager(this)
        val remarkAdapter = VipRemarkAdapter()
        remarkAdapter.setList(remarkList)
        findViewById<RecyclerView>(R.id.rvRemark).adapter = remarkAdapter

        // Card 1 starts selected, as iniPrice(0) leaves it.
        findViewById<LinearLayout>(R.id.lin_price1).isSelected = true
        findViewById<TextView>(R.id.tvContent1).setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.vip_price_co
                )
        )
        // Card taps change levelId through iniPrice but leave selectedPosition alone, so the next
        // list response, for example after a list tap, redraws the cards and resets levelId from
        // selectedPosition.
        findViewById<LinearLayout>(R.id.lin_price1).setOnClickListener { iniPrice(0) }
        findViewById<LinearLayout>(R.id.lin_price2).setOnClickListener { iniPrice(1) }
        findViewById<LinearLayout>(R.id.lin_price3).setOnClickListener { iniPrice(2) }
        Log.d(TAG, "iniPrice: +++++++++++++++++$memberList")
    }

    /**
     * Highlights card i (0 to 2) with white text and sets the other two back to vip_price_co. It
     * then takes levelId from memberList[i].
     */
    fun iniPrice(i: Int) {
        // Each branch selects one card container, sets its two text views to white and the other
        // four to vip_price_co; an i outside 0 to 2 matches no branch and changes no view.
        when (i) {
            0 -> {
                findViewById<LinearLayout>(R.id.lin_price1).isSelected = true
                findViewById<LinearLayout>(R.id.lin_price2).isSelected = false
                findViewById<LinearLayout>(R.id.lin_price3).isSelected = false
                findViewById<TextView>(R.id.tvContent1).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.white
                    )
                )
                findViewById<TextView>(R.id.tvPrice1).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.white
                    )
                )
                findViewById<TextView>(R.id.tvContent2).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvPrice2).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvContent3).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvPrice3).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
            }
            1 -> {
                findViewById<LinearLayout>(R.id.lin_price1).isSelected = false
                findViewById<LinearLayout>(R.id.lin_price2).isSelected = true
                findViewById<LinearLayout>(R.id.lin_price3).isSelected = false
                findViewById<TextView>(R.id.tvContent2).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.white
                    )
                )
                findViewById<TextView>(R.id.tvPrice2).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.white
                    )
                )
                findViewById<TextView>(R.id.tvContent1).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvPrice1).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvContent3).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvPrice3).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
            }
            2 -> {
                findViewById<LinearLayout>(R.id.lin_price1).isSelected = false
                findViewById<LinearLayout>(R.id.lin_price2).isSelected = false
                findViewById<LinearLayout>(R.id.lin_price3).isSelected = true
                findViewById<TextView>(R.id.tvPrice3).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.white
                    )
                )
                findViewById<TextView>(R.id.tvContent3).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.white
                    )
                )
                findViewById<TextView>(R.id.tvContent1).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvPrice1).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvContent2).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
                findViewById<TextView>(R.id.tvPrice2).setTextColor(
                    ContextCompat.getColor(
                        this, R.color.vip_price_co
                    )
                )
            }
        }
        Log.d(TAG, "iniPrice: +++++++++++++++++$memberList")
        // Before the first list arrives memberList is empty and levelId stays as it is. Once it is
        // filled, index i must exist in it.
        if (memberList.size != 0) {
            levelId = memberList[i].id
        }
        Log.d(TAG, "iniPrice: +++++++++++++$levelId")
    }

    /**
     * The first list request is made here with selectedPosition still 0, so its response checks
     * row 0 and highlights card 1.
     */
    override fun start() {
        requestVipList()
    }

    /**
     * The request carries the saved token and the current levelId; the response's data field is
     * the order string handed to executePay.
     */
    private fun requestOrder() {
        val json = JSONObject()
        json.put("token", SaveUtil.token)
        json.put("level_id", levelId)
        Logger.d("test", "获取订单信息 level_id:$levelId")
        OkHttpUtils.getInstance().postJson(
                ApiConfig.requestOrder,
                json.toString(),
                object : OkHttpUtils.HttpCallBack {
                    override fun onSuccess(data: JSONObject) {
                        Logger.d("test", "获取订单信息 data:$data")
                        val bean =
                                Gson().fromJson(data.toString(), OrderResponse::class.java)
                        Log.d(TAG, "initView: +++++++++++++" + bean.data)
                        // A null data is treated as not being logged in and only shows a toast; no
                        // payment starts.
                        if (bean.data != null) {
                            executePay(bean.data)
                        } else {
                            toast(this@VipActivity, "请登录")
                        }
                    }

                    // Errors are only logged, so the user sees no message when the order request
                    // fails.
                    override fun onError(meg: String) {
                        Logger.d("test", "获取订单信息 meg:$meg")
                    }
                }
        )
    }

    /**
     * Posts the token and a fixed app_id and, on success, rebuilds all selection state from the
     * returned levels; it runs at start and again after every list tap.
     */
    private fun requestVipList() {
        val json = JSONObject()
        json.put("token", SaveUtil.token)
        json.put("app_id", 8)
        OkHttpUtils.getInstance().postJson(
                ApiConfig.requestVipList,
                json.toString(),
                object : OkHttpUtils.HttpCallBack {
                    override fun onSuccess(data: JSONObject) {
                        Logger.d("test", "会员列表 data:$data")
                        val bean =
                                Gson().fromJson(data.toString(), VipListResponse::class.java)
                        // A null data skips the marking and card filling, but the adapter below is
                        // still given bean.data.
                        if (bean.data != null) {
                            // Move the check mark from the previous item to the selected one
                            if (checkedPosition != -1 && checkedPosition != selectedPosition) {
                                // Trace: with checkedPosition 0 and selectedPosition 2, row 0 is
                                // set unchecked and row 2 checked, then checkedPosition becomes 2.
                                // With checkedPosition -1, or the same row chosen again, only the
                                // selected row is marked.
                                bean.data[checkedPosition].check = false
                                bean.data[selectedPosition].check = true
                            } else {
                                bean.data[selectedPosition].check = true
                            }
                            checkedPosition = selectedPosition
                            // This must come before iniPrice below, which reads
                            // memberList[selectedPosition].id and would otherwise see the previous
                            // list.
                            memberList = bean.data
                            // Only the first successful list sets levelId to the first level. After
                            // that, levelId comes from taps on the list or the price cards.
                            if (isFirstList) {
                                // On the first response selectedPosition is still 0, so this and
                                // the iniPrice call below give the same id.
                                levelId = bean.data[0].id
                                isFirstList = false
                            }
                            // Every list response redraws the three cards with the chosen one
                            // highlighted, which keeps levelId on the chosen level.
                            iniPrice(selectedPosition)

                            // The cards always show the first three levels in list order, whatever
                            // the list length; a money value of 30 shows as ￥30.
                            findViewById<TextView>(R.id.tvPrice1).text =
                                "￥" + bean.data[0].money
                            findViewById<TextView>(R.id.tvPrice2).text =
                                "￥" + bean.data[1].money
                            findViewById<TextView>(R.id.tvPrice3).text =
                                "￥" + bean.data[2].money
                        }
                        // notifyDataSetChanged redraws every row so the check flags set above are
                        // shown.
                        priceAdapter.setList(bean.data)
                        priceAdapter.notifyDataSetChanged()
                    }

                    override fun onError(meg: String) {
                        Logger.d("test", "会员列表 meg:$meg")
                    }
                }
        )
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity, the main thread, and the payment result message is delivered
     * there.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {}
    }

    /**
     * payV2 blocks until the payment flow ends, so it runs on a new thread and the result is sent
     * back through mHandler.
     */
    private fun executePay(data: String) {
        // PayTask gets the activity as its context and the order string from the server unchanged.
        val payRunnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(data, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // A new thread is started for each order response; nothing keeps or joins it.
        val thread = Thread(payRunnable)
        thread.start()
    }
}
