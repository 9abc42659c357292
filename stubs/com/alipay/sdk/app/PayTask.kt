// Stand-in for the Alipay SDK (a billing service, not rebuilt): every payment answers unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity?) {
    companion object {
        /** The last order string handed over, for a test to read. */
        @Volatile
        var lastOrderInfo: String? = null
    }

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        lastOrderInfo = orderInfo
        return mapOf("resultStatus" to "6001", "result" to "", "memo" to "未支付")
    }
}
