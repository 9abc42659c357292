/*
 * Writes a bitmap to the shared Pictures folder as a PNG with a timestamped name, returning the
 * file or null.
 */
package com.garmevex.lutube.utils

import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BitmapUtil {

    /**
     * Saves [bitmap] as a PNG in Pictures/Screenshots, named Screenshot_yyyyMMdd-HHmmss-SSS.png.
     * Returns the file, or null when it could not be written.
     */
    @Suppress("DEPRECATION")
    fun saveBitmap(bitmap: Bitmap): File? {
        return try {
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val dir = File(pictures, "Screenshots")
            // The folder is created if it is missing; if it can neither be found nor made, the
            // method returns null before opening any file.
            if (!dir.isDirectory && !dir.mkdirs()) return null
            val name = "Screenshot_" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date()) + ".png"
            val file = File(dir, name)
            // use closes the stream even if compress throws. PNG is lossless, so the quality
            // argument has no effect.
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (written) {
                file
            } else {
                // A failed compress can leave a partial file, so that file is deleted.
                file.delete()
                null
            }
        } catch (e: Exception) {
            // Any exception, such as missing storage access, is logged and turned into null.
            Log.e("BitmapUtil", "saveBitmap failed", e)
            null
        }
    }
}
