/*
 * Sends POST requests through one shared OkHttpClient and reports every outcome to the main thread
 * through a two-method callback. Both public calls build a request body and pass it to post, which
 * enqueues the call. Only a 2xx answer whose body parses as a JSON object reaches onSuccess. A
 * malformed URL, a network failure, any other status and a body that is not JSON all go to
 * onError.
 */
package com.garmevex.lutube.utils

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * JSON calls to the backend. Answers come back on the main thread; a failed call, an HTTP error
 * or a body that is not JSON goes to onError.
 */
class OkHttpUtils private constructor() {
    interface HttpCallBack {
        fun onSuccess(data: JSONObject)
        fun onError(meg: String)
    }

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // A lazy singleton, so every caller shares one client and its connection pool.
        private val utils by lazy { OkHttpUtils() }
        fun getInstance(): OkHttpUtils = utils
    }

    fun postJson(url: String, json: String, cb: HttpCallBack) {
        post(url, json.toRequestBody("application/json; charset=utf-8".toMediaType()), cb)
    }

    fun uploadFile(url: String, token: String?, file: File, cb: HttpCallBack) {
        // A null token is sent as an empty field, and the file part is always labelled video/mp4
        // whatever its content.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token ?: "")
            .addFormDataPart("file", file.name, file.asRequestBody("video/mp4".toMediaType()))
            .build()
        post(url, body, cb)
    }

    private fun post(url: String, body: RequestBody, cb: HttpCallBack) {
        val request = try {
            // url() throws IllegalArgumentException for a malformed URL. That error is still
            // delivered through the callback on the main thread, not thrown to the caller.
            Request.Builder().url(url).post(body).build()
        } catch (e: IllegalArgumentException) {
            handler.post { cb.onError(e.toString()) }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { cb.onError(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body is read in full; a missing body becomes
                // an empty string.
                val text = response.use { it.body?.string() ?: "" }
                val data = try {
                    // Non-2xx bodies are not parsed. Text that is not a JSON object, such as a
                    // JSON array, also fails here and is treated as an error.
                    if (response.isSuccessful) JSONObject(text) else null
                } catch (e: Exception) {
                    null
                }
                // For example, a 500 answer with the body "oops" reaches onError as "500 oops".
                handler.post { if (data != null) cb.onSuccess(data) else cb.onError("${response.code} $text") }
            }
        })
    }
}
