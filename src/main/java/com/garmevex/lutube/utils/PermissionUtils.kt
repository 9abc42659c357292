/*
 * Thin wrappers over the AndroidX permission helpers. One checks a single runtime permission. The
 * other asks for several, and the answer arrives in the activity's onRequestPermissionsResult
 * under requestCode.
 */
package com.garmevex.lutube.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    fun checkPhonePermission(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
}
