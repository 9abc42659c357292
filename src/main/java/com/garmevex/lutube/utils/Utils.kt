/*
 * Small helpers: a toast that can be shown from any thread, a Fragment shortcut for it, and a
 * null-or-empty check.
 */
package com.garmevex.lutube.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garmevex.lutube.base.BaseApplication

/** Shows a toast from any thread. */
fun toast(context: Context, msg: String) {
    // The application context, so the posted toast does not keep a reference to the calling
    // screen.
    val app = context.applicationContext
    Handler(Looper.getMainLooper()).post { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
}

/**
 * A detached fragment has no context, so the application context is used instead.
 */
fun Fragment.toast(msg: String) = toast(context ?: BaseApplication.mContext, msg)

fun isNotNull(s: String?): Boolean = !s.isNullOrEmpty()
