/*
 * Fetches the logged-in user's videos of one status and shows them as a tappable list. initView
 * reads `type` to pick the title, so it relies on initData having run first. start posts the token
 * and the status to the backend. The answer replaces the contents of mList, and the row listener
 * uses mList positions to find each video's link.
 */
package com.garmevex.lutube.ui.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.lutube.PlayVideoActivity
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseActivity
import com.garmevex.lutube.bean.VideoListResponse
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.ui.adapter.Home3RecordAdapter
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.SaveUtil
import com.google.gson.Gson
import com.wudao.supersend.utils.Logger
import org.json.JSONObject

/**
 * The user's videos of one status (intent extra "type": "3" all, "2" published, "1" in review,
 * "-1" the recycle bin); a row opens the player.
 */
class VideoListActivity : BaseActivity() {
    /**
     * Keys are the intent's "type" values; any other value gets the generic title in initView.
     */
    private val titles = mapOf("3" to "全部视频", "2" to "已发布", "1" to "审核中", "-1" to "回收站")
    private val mList = mutableListOf<VideoListResponse.DataBean.ListBean>()
    private val mAdapter = Home3RecordAdapter()
    private var type = "3"

    override fun layoutId(): Int = R.layout.activity_video_list

    override fun initData() {
        // A missing extra falls back to "3", all videos.
        type = intent.getStringExtra("type") ?: "3"
    }

    override fun initView() {
        setTop(titles[type] ?: "视频")
        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter
        mAdapter.setOnLayoutListener(object : Home3RecordAdapter.OnLayoutListener {
            override fun onItemClick(pos: Int, view: View) {
                // pos indexes mList, which onSuccess fills with the same items, in the same order,
                // that it hands to the adapter.
                startActivity(Intent(this@VideoListActivity, PlayVideoActivity::class.java).putExtra("url", mList[pos].long_link))
            }
        })
    }

    override fun start() {
        val param = JSONObject()
        param.put("token", SaveUtil.token)
        param.put("type", type)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestVideoListByToken, param.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val response = Gson().fromJson(data.toString(), VideoListResponse::class.java)
                mList.clear()
                // Only the first DataBean's list is shown; a null or empty data array leaves the
                // list empty.
                if (response.data != null && response.data.isNotEmpty()) mList.addAll(response.data[0].list)
                mAdapter.setList(mList)
            }

            override fun onError(meg: String) {
                // Errors are only logged, so the list keeps whatever it showed before, which is
                // empty on the first load.
                Logger.d("test", "视频列表 meg:$meg")
            }
        })
    }
}
