/*
 * Reads the app's own version name from the package manager. A null context, an unknown package or
 * a null versionName all give an empty string.
 */
package com.garmevex.lutube.utils

import android.content.Context
import android.content.pm.PackageManager

object APKVersionCodeUtils {
    /** The versionName from the manifest, "" when unknown. */
    fun getVerName(context: Context?): String = try {
        context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
