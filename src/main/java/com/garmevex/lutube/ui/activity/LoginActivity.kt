/*
 * Login screen: the button posts the trimmed phone number as a JSON body. A reply carrying a token
 * stores it in SaveUtil and closes the screen.
 */
package com.garmevex.lutube.ui.activity

import android.widget.Button
import android.widget.EditText
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseActivity
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.SaveUtil
import com.garmevex.lutube.utils.isNotNull
import com.garmevex.lutube.utils.toast
import org.json.JSONObject

/** Logs in with a phone number and keeps the token. */
class LoginActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_login

    override fun initData() {}

    override fun initView() {
        setTop("登录")
        findViewById<Button>(R.id.btnLogin).setOnClickListener { requestLogin() }
    }

    override fun start() {}

    private fun requestLogin() {
        val phone = findViewById<EditText>(R.id.etPhone).text.toString().trim()
        if (!isNotNull(phone)) {
            toast(this, "请输入手机号")
            return
        }
        val json = JSONObject()
        json.put("phone", phone)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestLogin, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                // A missing data object gives a null token; a data object without a token gives
                // the empty string from optString.
                val token = data.optJSONObject("data")?.optString("token")
                if (isNotNull(token)) {
                    SaveUtil.token = token
                    toast(this@LoginActivity, "登录成功")
                    finish()
                } else {
                    // Shows the server's msg, or 登录失败 when the reply has no msg key.
                    toast(this@LoginActivity, data.optString("msg", "登录失败"))
                }
            }

            override fun onError(meg: String) {
                // The transport error text is dropped in favour of a fixed message.
                toast(this@LoginActivity, "登录失败")
            }
        })
    }
}
