/*
 * Drives a screen listing the user's own videos in two tabs, saved videos and a recycle bin. Both
 * tabs are filled from the same list endpoint, with type 3 or -1, into the shared mList that the
 * adapter shows. A row tap plays the video outside edit mode, and the row's button opens a
 * floating menu. In edit mode, bulk buttons send the adapter's selected ids or positions to
 * delete, recover or download requests. Each successful delete, recover or rename reloads
 * whichever tab isRecycleTab names. Downloading from the video tab needs isMember; otherwise a
 * membership popup built in setPopWindow starts an order that is paid through the Alipay SDK on a
 * worker thread.
 */
package com.garmevex.lutube.ui.activity.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.com.chinatelecom.account.api.CtAccountJsBridge
import cn.finalteam.okhttpfinal.FileDownloadCallback
import cn.finalteam.okhttpfinal.HttpRequest

import com.alipay.sdk.app.PayTask
import com.garmevex.lutube.PlayVideoActivity
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseApplication
import com.garmevex.lutube.base.BaseViewModelFragment
import com.garmevex.lutube.bean.OrderResponse
import com.garmevex.lutube.bean.PublicBean
import com.garmevex.lutube.bean.UserDetailBean
import com.garmevex.lutube.bean.VideoListResponse
import com.garmevex.lutube.bean.VipListResponse
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.mvvm.view_model.TestViewModel
import com.garmevex.lutube.ui.activity.SettingActivity
import com.garmevex.lutube.ui.activity.VideoListActivity
import com.garmevex.lutube.ui.activity.VipActivity
import com.garmevex.lutube.ui.adapter.Home3RecordAdapter
import com.garmevex.lutube.ui.adapter.VipRightsAdapter
import com.garmevex.lutube.utils.DensityUtil
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.SaveUtil
import com.garmevex.lutube.utils.isNotNull
import com.garmevex.lutube.utils.toast
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.wudao.supersend.top.click
import com.wudao.supersend.utils.Logger
import com.wudao.supersend.viewcustom.ActionConfirmEditTextDialog
import com.yhao.floatwindow.FloatWindow

import java.io.File
import java.util.ArrayList

import org.json.JSONObject

/**
 * Network callbacks reach the view through the nullable view property, so a reply that arrives
 * after the view is destroyed only updates fields. Click handlers use requireView because they
 * fire only while the view exists.
 */
class Home3Fragment : BaseViewModelFragment<TestViewModel>() {

    /**
     * Built once in setPopWindow at the end of initView. The bulk-download button shows it, so it
     * must exist before any click can reach that button.
     */
    private lateinit var mPopupWindow: PopupWindow
    private lateinit var popview: View
    /**
     * The last row whose menu was opened in the recycle tab. ivMoreRecycle reopens the recycle
     * menu for it and does nothing while it is null.
     */
    private var recycleItem: VideoListResponse.DataBean.ListBean? = null
    /**
     * Chooses what every reload fetches: false means the type 3 video list, true means the type -1
     * recycle list.
     */
    private var isRecycleTab = false
    /**
     * View of the single recycle-tab floating menu. clearDialog hides this view instead of
     * destroying its window.
     */
    private var view_delete: View? = null
    /**
     * Backing list for the adapter. Both list requests clear and refill it, so positions the
     * adapter holds only make sense until the next reload.
     */
    private val mList = mutableListOf<VideoListResponse.DataBean.ListBean>()
    private val mAdapter = Home3RecordAdapter()
    /**
     * Tag of the last row menu shown by showDialog. clearDialog destroys the window with this tag
     * and skips the default empty value through isNotNull.
     */
    private var lastTag = ""
    private val deleteDialog = "deleteDialog"
    /**
     * Ids for the bulk requestDelete(status). It is refilled from the adapter right before each
     * bulk call and sent as the file_id array.
     */
    private var idList = ArrayList<Int>()
    /**
     * True in normal mode, where a row tap plays the video. False while edit mode is on, and then
     * row taps do not play.
     */
    private var isEdit = true
    private var isAll = false
    private val rightsList = mutableListOf<PublicBean>()
    /**
     * Written only by requestMember. It gates the bulk download in the video tab and stays false
     * until that reply arrives.
     */
    private var isMember = false
    /**
     * Levels from requestVipList. The three price boxes read entries 0, 1 and 2 by position.
     */
    private var memberList = listOf<VipListResponse.DataBean>()
    /**
     * Level id that the purchase button orders. 10 matches the preselected first price box before
     * any level list loads, and requestVipList overwrites it with the first level's id.
     */
    private var memberId = 10
    // 支付回调标志
    private var SDK_PAY_FLAG = 0
    override fun layoutId() = R.layout.layout_home_3

    override fun providerVMClass() = TestViewModel::class.java

    override fun initView() {
        // The layout manager and adapter are attached once. Later reloads call setList again and
        // notify the adapter instead of replacing them.
        requireView().findViewById<RecyclerView>(R.id.rvRecord).layoutManager = LinearLayoutManager(context)
        mAdapter.setList(mList)
        requireView().findViewById<RecyclerView>(R.id.rvRecord).adapter = mAdapter
        mAdapter.setOnLayoutListener(object :
            Home3RecordAdapter.OnLayoutListener {
            override fun onItemClick(pos: Int, view: View) {
                // Plays only outside edit mode. Open floating menus are closed first so they do
                // not stay on screen over the player.
                if (isEdit){
                    Log.d("location", "item")
                    clearDialog()
                    val intent = Intent(requireActivity(), PlayVideoActivity::class.java)
                    // PlayVideoActivity receives the row's long_link under the url extra.
                    intent.putExtra("url", mList[pos].long_link)
                    startActivity(intent)
                }
            }

            // The row's "more" button opens its menu: save, delete, rename in the video tab;
            // recover or delete for good in the recycle tab.
            override fun onMoreClick(pos: Int, view: View) {
                // The pressed button's screen coordinates become the menu window's x and y, so the
                // menu appears at the button.
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                if (isRecycleTab) {
                    // Remembered so that ivMoreRecycle can show the same recycle menu again later.
                    recycleItem = mList[pos]
                    showDialogRecycle(location, mList[pos], true)
                } else {
                    // isDelete false sends a delete from this menu to the soft-delete endpoint
                    // with status -1, the same value the recycle list uses as its type.
                    showDialog(location, mList[pos], false)
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.set_up).setOnClickListener { startActivity(Intent(requireActivity(),
            SettingActivity::class.java)) }
        requireView().findViewById<LinearLayout>(R.id.lin_vip).setOnClickListener { startActivity(Intent(requireActivity(),
            VipActivity::class.java)) }
        // Each tab handler sets isRecycleTab before reloading, so the request below fetches the
        // tab just chosen.
        requireView().findViewById<TextView>(R.id.video).setOnClickListener {
            isRecycleTab = false
            requireView().findViewById<TextView>(R.id.video).setTextColor(ContextCompat.getColor(requireActivity(), R.color.bt_color))
            requireView().findViewById<TextView>(R.id.video_recovery).setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
            // The same bottom label reads "保存相册" in the video tab and "恢复视频" in the recycle tab.
            // It matches what lin_video_price does in each tab.
            requireView().findViewById<TextView>(R.id.text_video_recovery).text = "保存相册"
            if (isRecycleTab){requestRecycleList()}else{  requestVideoList() }
        }
        requireView().findViewById<TextView>(R.id.video_recovery).setOnClickListener {
            isRecycleTab = true
            requireView().findViewById<TextView>(R.id.video_recovery).setTextColor(ContextCompat.getColor(requireActivity(), R.color.bt_color))
            requireView().findViewById<TextView>(R.id.video).setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
            requireView().findViewById<TextView>(R.id.text_video_recovery).text = "恢复视频"
            if (isRecycleTab){requestRecycleList()}else{  requestVideoList() }
        }
        // Enters edit mode: it swaps the edit entry for the bulk action bar and switches the
        // adapter to its selection state.
        requireView().findViewById<LinearLayout>(R.id.lin_video).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.lin_video_button).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.lin_video).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.lin_video_edit).visibility = View.VISIBLE
            isEdit = false
            mAdapter.setState(false)
            mAdapter.notifyDataSetChanged()
        }
        // Leaves edit mode. It restores the edit entry and puts the adapter back in its normal
        // state, so row taps play again.
        requireView().findViewById<TextView>(R.id.video_edit_sus).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.lin_video_button).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.lin_video_edit).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.lin_video).visibility = View.VISIBLE
            isEdit = true
            mAdapter.setState(true)
            mAdapter.notifyDataSetChanged()
        }
        // Bulk delete. In the recycle tab, status 2 is sent to the complete-delete endpoint; in
        // the video tab, status -1 goes to the soft-delete endpoint.
        requireView().findViewById<LinearLayout>(R.id.lin_video_del).setOnClickListener {
            Logger.d(TAG, "initView: +++++++++++++$idList")
            // The list is replaced by the adapter's current selection before the empty check.
            idList =  mAdapter.getIdList()
            if (idList.size > 0){
                if (isRecycleTab){
                    requestDelete("2")
                }else{
                    requestDelete("-1")
                }
                clearDialog()
            }else{
                toast("请选择视频")
            }
        }
        // One button does two jobs: it recovers the selected rows in the recycle tab and downloads
        // them in the video tab.
        requireView().findViewById<LinearLayout>(R.id.lin_video_price).setOnClickListener {
            if (mAdapter.getPosList().isNotEmpty()){
                if (isRecycleTab){
                    // Status 1 still goes to the soft-delete endpoint, because only status 2 in
                    // the recycle tab selects complete delete.
                    idList = mAdapter.getIdList()
                    requestDelete("1")
                }else{
                    // Non-members get the membership popup instead. bgAlpha dims the screen until
                    // the popup's dismiss listener restores it.
                    if (isMember){
                        // Each selected row starts its own download thread, so three selected rows
                        // give three downloads running side by side.
                        for (i in  0 .. mAdapter.getPosList().size - 1 ){
                            // getPosList holds row positions that index into mList. They stay valid
                            // only while mList is unchanged since the selection was made.
                            val longLink = mList[mAdapter.getPosList()[i]].long_link
                            val title = mList[mAdapter.getPosList()[i]].title
                            requestDownload(longLink, true, title)
                        }
                        clearDialog()
                    }else{
                        mPopupWindow.showAtLocation(popview, Gravity.CENTER, 0, 0)
                        bgAlpha(0.5f)
                    }
                }
            }else{
                toast("请选择视频")
            }

        }

        // Refresh and load more both reload the whole list of the current tab, with no paging.
        // Each reply, success or error, ends both indicators.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            if (isRecycleTab){requestRecycleList()}else{  requestVideoList() }
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            if (isRecycleTab){requestRecycleList()}else{  requestVideoList() }
        }

        // Reopens the recycle menu for the remembered item, anchored at tagViewRecycle rather than
        // at a row.
        click(requireView().findViewById<ImageView>(R.id.ivMoreRecycle)) {
            val location = IntArray(2)
            requireView().findViewById<View>(R.id.tagViewRecycle).getLocationOnScreen(location)
            Log.d("location", "x:${location[0]} y: ${location[1]}")
            recycleItem?.let { showDialogRecycle(location, it, true) }
        }
        // Opens the full list screen with type 3. tvMoreRecy below passes -1; these are the same
        // types the two list requests send.
        click(requireView().findViewById<TextView>(R.id.tvListMore)) {
            startActivity(
                Intent(requireActivity(), VideoListActivity::class.java)
                    .putExtra("type", "3")
            )
        }
        click(requireView().findViewById<TextView>(R.id.tvMoreRecy)) {
            startActivity(
                Intent(requireActivity(), VideoListActivity::class.java)
                    .putExtra("type", "-1")
            )
        }
        // Runs last so that mPopupWindow exists before any handler above can show it.
        setPopWindow()
    }
    private fun setPopWindow(){
        // Inflated without a parent, since the PopupWindow becomes its host.
        popview = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_member, null)
        popview.findViewById<ImageButton>(R.id.member_back).setOnClickListener {
            Log.d(TAG, "setPopWindow: ++++++++++++1")
            mPopupWindow.dismiss()
        }

        // Cleared first so that a repeated initView does not duplicate the eight rights tiles.
        rightsList.clear()
        rightsList.add(PublicBean(R.drawable.window_vip1, "会员标识"))
        rightsList.add(PublicBean(R.drawable.window_vip2, "视频发布"))
        rightsList.add(PublicBean(R.drawable.window_vip3, "超大内存"))
        rightsList.add(PublicBean(R.drawable.window_vip4, "无限录屏"))
        rightsList.add(PublicBean(R.drawable.window_vip5, "专属客服"))
        rightsList.add(PublicBean(R.drawable.window_vip6, "无限下载"))
        rightsList.add(PublicBean(R.drawable.window_vip7, "高清动画"))
        rightsList.add(PublicBean(R.drawable.window_vip8, "免除广告"))
        // Four columns lay the eight rights out in two rows.
        popview.findViewById<RecyclerView>(R.id.rvRights).layoutManager = GridLayoutManager(requireActivity(), 4)
        val adapter = VipRightsAdapter()
        adapter.setList(rightsList)
        popview.findViewById<RecyclerView>(R.id.rvRights).adapter = adapter
        mPopupWindow = PopupWindow(popview, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        popview.findViewById<LinearLayout>(R.id.lin_price1).isSelected = true
        // Each price box selects itself, clears the other two and takes the level at its own index
        // in memberList. When that list is empty it falls back to a fixed id of 10, 11 or 12.
        popview.findViewById<LinearLayout>(R.id.lin_price1).setOnClickListener {
            popview.findViewById<LinearLayout>(R.id.lin_price1).isSelected = true
            popview.findViewById<LinearLayout>(R.id.lin_price2).isSelected = false
            popview.findViewById<LinearLayout>(R.id.lin_price3).isSelected = false
            if (memberList.size != 0){
                memberId = memberList[0].id
            }else{
                memberId = 10
            }

        }
        popview.findViewById<LinearLayout>(R.id.lin_price2).setOnClickListener {
            popview.findViewById<LinearLayout>(R.id.lin_price1).isSelected = false
            popview.findViewById<LinearLayout>(R.id.lin_price2).isSelected = true
            popview.findViewById<LinearLayout>(R.id.lin_price3).isSelected = false
            if (memberList.size != 0){
                memberId = memberList[1].id
            }else{
                memberId = 11
            }
        }
        popview.findViewById<LinearLayout>(R.id.lin_price3).setOnClickListener {
                popview.findViewById<LinearLayout>(R.id.lin_price1).isSelected = false
                popview.findViewById<LinearLayout>(R.id.lin_price2).isSelected = false
                popview.findViewById<LinearLayout>(R.id.lin_price3).isSelected = true
                if (memberList.size != 0){
                    memberId = memberList[2].id
                }else{
                    memberId = 12
                }
        }
        // Orders whatever level memberId holds now. Only the price boxes and requestVipList write
        // that field.
        popview.findViewById<Button>(R.id.btn_purchase).setOnClickListener {
                Log.d(TAG, "setPopWindow: ++++++++++++${memberId}")
                requestOrder(memberId)
        }
        mPopupWindow.isFocusable = true
        // Sized to 80% of the display in each direction; for example, a 1080 by 2340 display gives
        // an 864 by 1872 popup.
        mPopupWindow.width = requireActivity().windowManager.defaultDisplay.width * 8 / 10
        mPopupWindow.height = requireActivity().windowManager.defaultDisplay.height * 8 / 10
        mPopupWindow.softInputMode = PopupWindow.INPUT_METHOD_NEEDED
        mPopupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        mPopupWindow.isTouchable = true
        // Being focusable and outside-touchable, the popup closes on an outside tap or back, and
        // the dismiss listener below then undims the screen.
        mPopupWindow.isOutsideTouchable = true
        mPopupWindow.animationStyle = R.style.leftAnd
        mPopupWindow.setOnDismissListener {
            bgAlpha(1f)
        }
        if (mPopupWindow.isShowing) {
            mPopupWindow.dismiss()
        }
    }

    /**
     * Loads the levels that can be bought. A reply without data keeps the previous memberList and
     * memberId, and an error only logs.
     */
    private fun requestVipList() {
        val param = JSONObject()
        param.put("token", SaveUtil.token)
        param.put("app_id", 8)
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestVipList,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "会员列表 data:$data")
                    val response = Gson().fromJson(data.toString(), VipListResponse::class.java)
                    if (response.data != null){
                        memberList = response.data
                        // Sets the default purchase to the first level, the same entry that the
                        // first price box selects.
                        memberId = memberList[0].id
                    }
                    Log.d(TAG, "onSuccess: +++++++++++$memberList")
                }

                override fun onError(meg: String) {
                    Logger.d("test", "会员列表 meg:$meg")
                }
            })
    }

    /**
     * Creates an order for the level id. When the reply carries data, that string goes to
     * executePay as the order info; an error only logs.
     */
    private fun requestOrder(id: Int) {
        val param = JSONObject()
        param.put("token", SaveUtil.token)
        param.put("level_id", id)
        Logger.d("test", "获取订单信息 json:$param")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestOrder,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "获取订单信息 data:$data")

                    val response = Gson().fromJson(data.toString(), OrderResponse::class.java)
                    if (response.data != null){
                        executePay(response.data)
                    }
                }

                override fun onError(meg: String) {
                    Logger.d("test", "获取订单信息 meg:$meg")
                }
            })
    }

    /**
     * PayTask.payV2 blocks until the payment flow ends, so it runs on a new thread. Its result is
     * posted as a Message to the handler held by CtAccountJsBridge.
     */
    private fun executePay(data: String) {
        // 在子线程中发起支付
        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            val result = alipay.payV2(data,true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            CtAccountJsBridge.mHandler.sendMessage(msg)
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    override fun initData() {
    }

    override fun start() {

    }

    companion object {
        fun newInstance() = Home3Fragment()
    }


    /**
     * Pausing destroys the row menu and hides the recycle menu, since these floating windows are
     * not part of the fragment's view.
     */
    override fun onPause() {
        super.onPause()
        Log.d("location", "onPause")
        clearDialog()
    }

    /**
     * Shows the recycle-tab menu in one floating window tagged deleteDialog. The window is built
     * on the first call and reused on later ones, with its content view shown or hidden.
     */
    private fun showDialogRecycle(
        location: IntArray,
        recycleItem: VideoListResponse.DataBean.ListBean,
        isDelete: Boolean
    ) {
        if (FloatWindow.get(deleteDialog) == null) {
            view_delete =
                LayoutInflater.from(requireContext()).inflate(
                    R.layout.layout_view_dialog_delete,
                    null
                )
            FloatWindow
                .with(BaseApplication.mContext)
                .setView(view_delete!!)
                .setWidth(DensityUtil.dip2px(BaseApplication.mContext, 110))
                .setHeight(DensityUtil.dip2px(BaseApplication.mContext, 82))
                .setX(location[0])
                .setY(location[1])
                .setDesktopShow(false)
                .setTag(deleteDialog)
                .setMoveType(1)
                .build()
        }
        FloatWindow.get(deleteDialog).show()
        view_delete?.visibility = View.VISIBLE
        // Listeners are set again on every call, so they act on the item passed this time, not on
        // the one from the first call.
        view_delete?.findViewById<TextView>(R.id.tvRecover)?.apply {
            click(this) {
                // Recover: the soft-delete endpoint with status 1.
                requestDelete(recycleItem.id, false, "1")
                clearDialog()
            }
        }
        view_delete?.findViewById<TextView>(R.id.tvDeleteComplete)?.apply {
            click(this) {
                // Permanent delete: isDelete true selects the complete-delete endpoint, which is
                // sent status -1.
                requestDelete(recycleItem.id, true, "-1")
                clearDialog()
            }
        }


    }

    /**
     * Shows the video-tab row menu. The earlier menu is destroyed first, so only one row menu
     * exists at a time.
     */
    private fun showDialog(
        location: IntArray,
        bean: VideoListResponse.DataBean.ListBean,
        isDelete: Boolean
    ) {
        clearDialog()

        // The tag comes from the row's screen y; for example, a button at y 640 gives dialog640.
        // It is kept in lastTag so clearDialog can destroy that window.
        val tag = "dialog${location[1]}"
        val view =
            LayoutInflater.from(requireContext()).inflate(
                R.layout.layout_view_dialog,
                null
            )
        if (FloatWindow.get(tag) == null) {
            FloatWindow
                .with(BaseApplication.mContext)
                .setView(view)
                .setWidth(DensityUtil.dip2px(BaseApplication.mContext, 110))
                .setHeight(DensityUtil.dip2px(BaseApplication.mContext, 122))
                .setX(location[0])
                .setY(location[1])
                .setDesktopShow(false)
                .setTag(tag)
                .setMoveType(1)
                .build()
        }
        FloatWindow.get(tag).show()
        lastTag = tag
        // Save and delete start their request and then close the menu. Rename closes the menu
        // first and then opens the text dialog.
        click(view.findViewById<TextView>(R.id.tvSave)) {
            requestDownload(bean.long_link, true, bean.title)
            clearDialog()
        }
        click(view.findViewById<TextView>(R.id.tvDelete)) {
            requestDelete(bean.id, isDelete, "-1")
            clearDialog()
        }
        click(view.findViewById<TextView>(R.id.tvRename)) {
            clearDialog()
            ActionConfirmEditTextDialog(requireContext())
                .setOnClickListener(object : ActionConfirmEditTextDialog.OnClickListener {
                    override fun onClick(etContent: EditText) {
                        val content = etContent.text.toString().trim()
                        // The trimmed text is sent as it is, including when it is empty.
                        requestRename(content, bean.id)
                    }

                })
                .show()
        }
    }

    /**
     * 重命名
     */
    fun requestRename(content: String, fileId: Int) {
        val param = JSONObject()
        param.put("file_id", fileId)
        param.put("title", content)
        param.put("token", SaveUtil.token)
        Logger.d("test", "重命名 json:$param")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestRename,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "重命名 data:$data")
                    toast("重命名成功")
                    if (isRecycleTab){requestRecycleList()}else{  requestVideoList() }
                }

                override fun onError(meg: String) {
                    Logger.d("test", "重命名 meg:$meg")
                }
            })
    }

    /**
     * 保存到本地
     */
    fun requestDownload(url: String?, isOpen: Boolean, fileName : String) {
        // Returns when isNotNull rejects the url. Otherwise the download runs on its own thread,
        // and the catch covers only starting that thread, not the download itself.
        if (!isNotNull(url)) return
        try {
            Logger.d("Download", "requestDownload")
            url?.apply {
                val runnable = DownloadRunnable(this, isOpen, fileName)
                Thread(runnable).start()
            }
        } catch (e: Exception) {
            Logger.e("error", "e:$e")
        }
    }

    /**
     * An inner class so that the download callbacks can reach the fragment's context and toast.
     */
    inner class DownloadRunnable(u: String, private var isOpen : Boolean, title : String) : Runnable {
        private var url: String = ""
        private var fileName: String = ""
        init {
            url = u
            // A time stamp between title and suffix keeps repeated downloads of one title apart;
            // for example, title trip with stamp 123 gives trip123video.mp4.
            fileName = title + System.currentTimeMillis() + "video.mp4"
        }
        override fun run() {
            // Files are saved in the public Tools directory of external storage.
            val dir =  Environment.getExternalStoragePublicDirectory("Tools")
            val path = "${dir.absolutePath}/$fileName"
            val file = File(path)
            // The title comes from the server and may contain path parts. If the resolved file
            // does not sit directly in dir, the download is dropped before any request is made.
            if (file.canonicalFile.parentFile != dir.canonicalFile) {
                Logger.d("Download", "下载失败")
                return
            }
            HttpRequest.download(url, file, object : FileDownloadCallback() {
                //开始下载
                override fun onStart() {
                    super.onStart()
                    Logger.d("Download", "开始下载")
                }

                //成功下载
                override fun onDone() {
                    super.onDone()
                    toast("下载成功")
                    Logger.d("Download", "下载成功 ${file.length()}")
                    MediaStore.Images.Media.insertImage(
                        context?.getContentResolver(),
                        BitmapFactory.decodeFile(file.absolutePath),
                        file.name,
                        null
                    )
                    // The media scanner broadcast with the file's uri lets the media provider
                    // index the new file. context may be null if the fragment was detached during
                    // the download, and then nothing is sent.
                    val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
                    val uri = Uri.fromFile(file)
                    intent.data = uri
                    context?.sendBroadcast(intent)
                }

                //下载失败
                override fun onFailure() {
                    super.onFailure()
                    toast("下载失败")
                    Logger.d("Download", "下载失败")
                }

                //下载进度
                override fun onProgress(progress: Int, networkSpeed: Long) {
                    super.onProgress(progress, networkSpeed)
                }
            })

        }
    }
    /**
     * 删除视频
     */
    private fun requestDelete(id: Int, isDelete: Boolean,status : String) {
        val param = JSONObject()
        param.put("file_id", id)
        param.put("status", status)
        param.put("token", SaveUtil.token)
        val url = if (isDelete) ApiConfig.requestDeleteComplete else ApiConfig.requestDeleteVideo
        Logger.d("test", "删除视频 json:$param")
        Logger.d("test", "删除视频 url:$url")

        OkHttpUtils.getInstance().postJson(
             url,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "删除视频 data:$data")
                    if (isRecycleTab){requestRecycleList()}else{  requestVideoList() }
                }

                override fun onError(meg: String) {
                    Logger.d("test", "删除视频 meg:$meg")
                }
            })
    }
    /**编辑**/
    private fun requestDelete(status: String) {
        val param = JSONObject()
        Logger.d("test", "删除视频 file_id:$idList")
        param.put("file_id", idList)
        if (status != "2") param.put("status", status)
        param.put("token", SaveUtil.token)
        val url = if (isRecycleTab && status == "2") {
            Log.d(TAG, "requestDelete: +++++++++++++1")
            ApiConfig.requestDeleteComplete
        }
        else {
            Log.d(TAG, "requestDelete: +++++++++++++2")
            ApiConfig.requestDeleteVideo
        }

        Logger.d("test", "删除视频 json:$param")
        Logger.d("test", "删除视频 url:$url")

        OkHttpUtils.getInstance().postJson(
            url,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "删除视频 data:$data")
                    if (isRecycleTab){requestRecycleList()}else{  requestVideoList() }
                }

                override fun onError(meg: String) {
                    Logger.d("test", "删除视频 meg:$meg")
                }
            })
    }

    /**
     * Reloads on every resume, so coming back from the settings, VIP or player screens refreshes
     * the list. The video tab also reloads the level list and member state that the download and
     * purchase buttons read.
     */
    override fun onResume() {
        super.onResume()
        if (isRecycleTab){
            requestRecycleList()
        }else{
            requestVipList()
            requestMember()  //  获取用户是否是普通会员
            requestVideoList()
        }
    }

    /**
     * Destroys the last row menu and hides the recycle menu. Any exception is swallowed, so a
     * failure here never reaches the caller.
     */
    fun clearDialog() {
        try {
            if (isNotNull(lastTag)) FloatWindow.destroy(lastTag)
            view_delete?.visibility = View.GONE
        } catch (e: Exception) {
        }
    }
    /**回收站列表**/
    private fun requestRecycleList() {
        val param = JSONObject()
        param.put("token", SaveUtil.token)
        param.put("type", "-1")
        Logger.d("test", "回收站视频 json:$param")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestVideoListByToken,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "回收站视频 data:$data")
                    val response = Gson().fromJson(data.toString(), VideoListResponse::class.java)
                    mList.clear()
                    if (response.data!=null && response.data.size > 0
                    ) {
                        val list = response.data[0].list
                        mList.addAll(list)
                    }
                    // The selection is cleared because any kept positions would point into the old
                    // list.
                    mAdapter.dataClear() //清空上次选择的视频
                    isAll = false
                    mAdapter.setList(mList)
                    view?.findViewById<RecyclerView>(R.id.rvRecord)?.adapter?.notifyDataSetChanged()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }

                override fun onError(meg: String) {
                    Logger.d("test", "获取用户视频 meg:$meg")
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }
            })
    }
    /**
     * Reads the user record. A reply without data leaves isMember unchanged, and an error only
     * logs.
     */
    private fun requestMember() {
        val param = JSONObject()
        param.put("token", SaveUtil.token)
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestUser,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "用户信息 data:$data")
                    val bean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                        if (bean.data == null) return
                    val memberType = bean.data.member_type
                    isMember =
                        memberType == null || memberType != 1
                    Log.d(TAG, "initView: ++++++++++$isMember")
                }

                override fun onError(meg: String) {
                    Logger.d("test", "用户信息 meg:$meg")
                }
            })
    }
    /**
     * Video-tab twin of requestRecycleList, using type 3. Both requests end refresh and load more
     * on success and on error.
     */
    private fun requestVideoList() {
        val param = JSONObject()
        param.put("token", SaveUtil.token)
        param.put("type", "3")
        Logger.d("test", "获取用户视频 json:$param")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestVideoListByToken,
            param.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "获取用户视频 data:$data")

                    val response = Gson().fromJson(data.toString(), VideoListResponse::class.java)
                    mList.clear()
                    if (response.data!=null && response.data.size > 0
                    ) {
                        val list = response.data[0].list
                        mList.addAll(list)
                    }
                    mAdapter.dataClear() //清空上次选择的视频
                    isAll = false
                    mAdapter.setList(mList)
                    mAdapter.notifyDataSetChanged()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }

                override fun onError(meg: String) {
                    Logger.d("test", "获取用户视频 meg:$meg")
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }
            })
    }
    /**
     * 打开视频
     */
    private fun openVideo(apkName: String, file: File) {
        val oldPolicy: StrictMode.VmPolicy = StrictMode.getVmPolicy()
        try {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            //参数1 文件;参数2文件类型，比如视频/音频
            intent.setDataAndType(
                Uri.fromFile(file),
                "video/avc"
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        } finally {
            StrictMode.setVmPolicy(oldPolicy)
        }
    }

    /**
     * Sets the alpha of the whole activity window: 0.5 while the popup shows and 1 when it is
     * dismissed.
     */
    fun bgAlpha(bgAlpha: Float) {
        val lp = requireActivity().window.attributes
        lp.alpha = bgAlpha
        requireActivity().window.attributes = lp
    }
}
