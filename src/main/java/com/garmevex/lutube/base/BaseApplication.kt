/*
 * Exposes the Application as a static context; reading mContext before onCreate throws.
 */
package com.garmevex.lutube.base

import android.app.Application
import android.content.Context

class BaseApplication : Application() {
    companion object {
        lateinit var mContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        mContext = this
    }
}
