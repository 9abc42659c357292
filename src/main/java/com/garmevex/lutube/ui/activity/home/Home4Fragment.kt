/*
 * Builds the "mine" screen: a fixed menu list, shortcuts to video lists, and a header showing the
 * current user. On every resume, start posts the saved token to the user detail endpoint and fills
 * the avatar, ID, name and membership expiry from the reply. Menu taps are routed by each entry's
 * label text, so the labels added in initData and the ones matched in the click handler must stay
 * identical. Logging out and deleting the account share one local reset: the token in SaveUtil is
 * cleared and the header returns to placeholder text and the default avatar.
 */
package com.garmevex.lutube.ui.activity.home

import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseApplication
import com.garmevex.lutube.base.BaseViewModelFragment
import com.garmevex.lutube.bean.PublicBean
import com.garmevex.lutube.bean.UserDetailBean
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.mvvm.view_model.TestViewModel
import com.garmevex.lutube.ui.activity.ClauseActivity
import com.garmevex.lutube.ui.activity.CustomerServiceActivity
import com.garmevex.lutube.ui.activity.LoginActivity
import com.garmevex.lutube.ui.activity.PrivateActivity
import com.garmevex.lutube.ui.activity.SettingActivity
import com.garmevex.lutube.ui.activity.VideoListActivity
import com.garmevex.lutube.ui.activity.VipActivity
import com.garmevex.lutube.ui.adapter.MineAdapter
import com.garmevex.lutube.utils.APKVersionCodeUtils
import com.garmevex.lutube.utils.DateUtil
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.SaveUtil
import com.google.gson.Gson
import com.wudao.supersend.top.click
import com.wudao.supersend.utils.Logger
import kotlinx.android.synthetic.main.layout_home_4.*
import org.json.JSONObject

class Home4Fragment : BaseViewModelFragment<TestViewModel>() {
    companion object {
        fun newInstance(): Home4Fragment {
            return Home4Fragment()
        }
    }

    override fun layoutId(): Int {
        return R.layout.layout_home_4
    }

    override fun providerVMClass(): Class<TestViewModel> {
        return TestViewModel::class.java
    }

    /**
     * Menu entries in display order. The click handler looks them up by adapter position, so the
     * order they are added here is the order shown and tapped.
     */
    private val mList = ArrayList<PublicBean>()

    /**
     * Each call appends seven entries, and nothing clears mList first, so a second call would show
     * every entry twice.
     */
    override fun initData() {
        mList.add(PublicBean(R.drawable.img_mine_vip, "会员专属权益"))
        mList.add(PublicBean(R.drawable.img_mine_setting, "设置"))
        mList.add(PublicBean(R.drawable.img_mine_private, "隐私协议"))
        mList.add(PublicBean(R.drawable.img_mine_register, "注册协议"))
        mList.add(PublicBean(R.drawable.img_mine_phone, "客服"))
        mList.add(PublicBean(R.drawable.img_mine_selete, "删除账户"))
        mList.add(PublicBean(R.drawable.img_mine_exit, "退出账户"))
    }

    /**
     * Refreshes the header each time the fragment returns to the foreground, so a login made in
     * another activity appears without recreating the fragment.
     */
    override fun onResume() {
        super.onResume()
        start()
    }

    override fun initView() {
        rvMine!!.layoutManager = LinearLayoutManager(context)
        var adapter = MineAdapter()
        adapter.setList(mList)
        rvMine!!.adapter = adapter

        edition.text = "版本" + APKVersionCodeUtils.getVerName(activity)

        // All four shortcuts open VideoListActivity and differ only in their extras. This one
        // sends type "3" with no "release"; the other three send "release" as "1" with type "2",
        // "1" or "-1".
        tvPublish.click {
            val intent = Intent(activity, VideoListActivity::class.java)
            intent.putExtra("type","3")
            startActivity(intent)
        }

        publishLayout.click {
            val intent = Intent(activity, VideoListActivity::class.java)
            intent.putExtra("type","2")
            intent.putExtra("release","1")
            startActivity(intent)
        }
        auditLayout.click {
            val intent = Intent(activity, VideoListActivity::class.java)
            intent.putExtra("type","1")
            intent.putExtra("release","1")
            startActivity(intent)
        }
        deleteLayout.click {
            val intent = Intent(activity, VideoListActivity::class.java)
            intent.putExtra("type","-1")
            intent.putExtra("release","1")
            startActivity(intent)
        }

        adapter.setOnItemClickListener { _, _, position ->
            Log.d("test", "click position" + position)
            // Matches on label strings, not positions. A label changed in only one place matches
            // no branch, so the tap does nothing.
            when (mList[position].content) {
                "会员专属权益" -> startActivity(Intent(activity, VipActivity::class.java))
                "设置" -> startActivity(Intent(activity, SettingActivity::class.java))
                "隐私协议" -> startActivity(Intent(activity, PrivateActivity::class.java))
                "注册协议" -> startActivity(Intent(activity, ClauseActivity::class.java))
                "客服" -> startActivity(Intent(activity, CustomerServiceActivity::class.java))
                "删除账户" -> {
                    // With a token present, the backend is asked to delete the account, then the
                    // token is cleared and the header reset. Without one, it opens login instead.
                    if (SaveUtil.token == null) {
                        startActivity(Intent(activity, LoginActivity::class.java))
                    } else {
                        // This call must come before the token is cleared below, because
                        // requestDeleteAccount reads SaveUtil.token when it builds its body. The
                        // local reset that follows does not wait for the server's reply.
                        requestDeleteAccount()
                        SaveUtil.token = null
                        Glide.with(BaseApplication.mContext).load(R.drawable.img_headview_default).into(head_view)
                        tvID?.text = "用户ID：暂未登录"
                        tvName?.text = "用户名称：暂未登录"
                        tvTime?.text = "会员有效期：暂无开通会员"
                    }
                }
                "退出账户" -> {
                    // Same local reset as account deletion, but no request is sent to the backend.
                    if (SaveUtil.token == null) {
                        startActivity(Intent(activity, LoginActivity::class.java))
                    } else {
                        SaveUtil.token = null
                        Glide.with(BaseApplication.mContext).load(R.drawable.img_headview_default).into(head_view)
                        tvID?.text = "用户ID：暂未登录"
                        tvName?.text = "用户名称：暂未登录"
                        tvTime?.text = "会员有效期：暂无开通会员"
                    }
                }
            }
        }
    }

    override fun start() {
        var json = JSONObject()
        // When the token is null, org.json's put removes the key, so the request body is an empty
        // object.
        json.put("token", SaveUtil.token)
        Logger.d("test", "用户详情 json:" + json)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestUserDetail, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "用户详情 data:" + data)
                // The JSONObject is turned back into text so Gson can map it onto UserDetailBean.
                var userDetailBean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                // When data is null, nothing is updated. The header keeps whatever it showed
                // before, including logged-out placeholders. Nor is it once the view is gone.
                if (userDetailBean.data == null) {
                    return
                }
                // The synthetic view lookups below need the fragment's view, and the reply can
                // arrive after that view is destroyed.
                if (view == null) return
                Glide.with(BaseApplication.mContext).load(userDetailBean.data.avatar).into(head_view)
                tvID?.text = "用户ID：" + userDetailBean.data.id
                tvName?.text = "用户名称：" + userDetailBean.data.name
                // member_time is treated as seconds and scaled to milliseconds, e.g. 1700000000
                // becomes 1700000000000, then passed to DateUtil as a string. When member_time is
                // null, tvTime keeps its previous text.
                if (userDetailBean.data.member_time != null) tvTime?.text = "会员有效期：" + DateUtil.TimeYMDHM((userDetailBean.data.member_time.toInt() * 1000L).toString())
            }

            // A failed request is only logged, and the header stays as it was.
            override fun onError(meg: String) {
                Logger.d("test", "用户详情 meg:" + meg)
            }
        })
    }

    /**
     * The outcome is only logged. The caller does not wait for it and resets the local state
     * either way.
     */
    private fun requestDeleteAccount() {
        var json = JSONObject()
        json.put("token", SaveUtil.token)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestDeleteAccount, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "删除账户 data:" + data)
            }

            override fun onError(meg: String) {
                Logger.d("test", "删除账户 meg:" + meg)
            }
        })
    }
}
