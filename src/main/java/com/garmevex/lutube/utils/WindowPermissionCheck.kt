/*
 * Checks the draw-over-other-apps permission, which needs no grant before Android M. When it is
 * missing, the app's settings page is opened and false is returned at once, without waiting for
 * the user's choice.
 */
package com.garmevex.lutube.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object WindowPermissionCheck {
    /** True when overlay windows are allowed; otherwise opens their settings screen. */
    fun checkPermission(activity: Activity?): Boolean {
        if (activity == null) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) return true
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
        )
        return false
    }
}
