// Stand-in for the China Telecom sign-in SDK (a sign-in service, not rebuilt): its shared handler.
package cn.com.chinatelecom.account.api

import android.os.Handler
import android.os.Looper

object CtAccountJsBridge {
    val mHandler: Handler
        get() = Handler(Looper.getMainLooper())
}
