/*
 * Reads a file path from the start intent and posts that file, with the stored token, to the
 * upload endpoint. It reports the outcome in a toast. A request without a path, or with a path
 * that is not a regular file, ends at once. START_NOT_STICKY means a killed service is not
 * recreated to finish an upload.
 */
package com.garmevex.lutube.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.garmevex.lutube.bean.UploadVideoResponse
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.SaveUtil
import com.garmevex.lutube.utils.toast
import com.google.gson.Gson
import org.json.JSONObject
import java.io.File

/**
 * Uploads one recorded video per start request and toasts the server's answer. Each request stops
 * itself by its start id when its upload ends, so the service lives while uploads are running.
 */
class UploadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val path = intent?.getStringExtra(EXTRA_FILE_PATH)
        val file = if (path.isNullOrEmpty()) null else File(path)
        if (file == null || !file.isFile) {
            // stopSelf(startId) stops the service only if this is the latest start, so a bad
            // request does not end uploads that are still running.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        OkHttpUtils.getInstance().uploadFile(ApiConfig.requestUploadVideo, SaveUtil.token, file, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                // A reply that fails to parse, or has an empty result, shows no toast but still
                // stops this request.
                val result: String? = try {
                    Gson().fromJson(data.toString(), UploadVideoResponse::class.java)?.result
                } catch (e: Exception) {
                    null
                }
                if (!result.isNullOrEmpty()) toast(this@UploadService, result)
                stopSelf(startId)
            }

            override fun onError(meg: String) {
                toast(this@UploadService, meg)
                stopSelf(startId)
            }
        })
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_FILE_PATH = "file_path"

        /** Starts the service to upload [file]. */
        fun upload(context: Context, file: File) {
            val intent = Intent(context, UploadService::class.java).putExtra(EXTRA_FILE_PATH, file.absolutePath)
            context.startService(intent)
        }
    }
}
