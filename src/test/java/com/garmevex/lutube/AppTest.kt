/*
 * Base class for Robolectric tests that run the app against a real HTTP backend. Before each test
 * a BackendServer starts in a new temporary folder and the app's base URL is pointed at it; after
 * the test the server is stopped. OkHttpUtils posts its callbacks to the main looper, which
 * Robolectric keeps paused, so tests run it with idle or waitUntil. The helpers log in, list and
 * upload videos, grant the manifest permissions, answer screen-capture consent, and lay out
 * recycler rows so they can be clicked.
 */
package com.garmevex.lutube

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.SaveUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Runs each test against a fresh replacement backend on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is put on the getter because JUnit needs a public rule field or method; the folder
     * is deleted after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    lateinit var server: BackendServer

    @Before
    fun startServer() {
        // A new folder for every test, so no server data carries over from one test to the next.
        server = BackendServer(tmp.newFolder("server")).start()
        // Points the app's base URL at this server for the test.
        ApiConfig.BASE_URL = server.baseUrl
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Runs everything queued on the paused main looper, including callbacks that OkHttpUtils
     * posted there.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while OkHttp answers on its own threads. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // 200 rounds with a 25 ms sleep each allow about five seconds before the test fails.
        repeat(200) {
            idle()
            // The check comes after idle, so a callback that arrived during the sleep has already
            // run.
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /** Posts [body] to the backend, as a second client would. */
    fun call(path: String, body: String): JSONObject {
        // Uses plain HttpURLConnection instead of OkHttpUtils, so the call returns synchronously
        // and does not depend on the main looper.
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // An HTTP error status makes inputStream throw, and a body that is not a JSON object
        // throws here.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    fun login(phone: String = "13800000001"): String {
        // The token is stored in SaveUtil, so app code under test sends it as well.
        val token = call("/api/login", """{"phone":"$phone"}""").getJSONObject("data").getString("token")
        SaveUtil.token = token
        return token
    }

    /** The caller's videos of one type, from the backend. */
    fun videos(type: String = "3"): JSONArray =
        call("/api/video/list", """{"token":"${SaveUtil.token}","type":"$type"}""").getJSONArray("data").getJSONObject(0).getJSONArray("list")

    fun upload(name: String): JSONObject {
        // A small file of 64 bytes with values 0 to 63.
        val file = File(tmp.root, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
        var answer: JSONObject? = null
        OkHttpUtils.getInstance().uploadFile(ApiConfig.requestUploadVideo, SaveUtil.token, file, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) { answer = data }
            // Any error fails the test from inside the main looper while waitUntil is idling it.
            override fun onError(meg: String) = fail(meg)
        })
        // answer is set on the main looper, which waitUntil runs through idle.
        waitUntil("upload") { answer != null }
        return answer!!
    }

    /** Grants what Home1Fragment checks through the package manager and what the runtime checks. */
    fun grantPermissions() {
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // One GRANTED flag for each permission the manifest requests.
        info.requestedPermissionsFlags = IntArray(info.requestedPermissions.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        // Also grants the same permissions at runtime, so checkSelfPermission reports them as
        // granted.
        shadowOf(app).grantPermissions(*info.requestedPermissions)
    }

    /** Answers the capture consent that [activity] asked for with a projection. */
    fun consent(activity: Activity, projection: FakeProjection) {
        // The consent request the activity started; if there was none, receiveResult gets null and
        // fails.
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The projection is passed as a binder under the system's extra key, the way a real
        // consent result carries it.
        val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection) })
        // Delivered to the activity's onActivityResult as RESULT_OK.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
        idle()
    }

    fun RecyclerView.row(pos: Int): View {
        // Robolectric does not lay out views by itself. Measuring and laying out at 1080x1920
        // makes the recycler bind its visible rows, so their holders exist. A row beyond that area
        // has no holder, and the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The system side of a screen capture; stop() ends the projection as the system does. */
    class FakeProjection : IMediaProjection.Stub() {
        /**
         * Callbacks from start and from registerCallback go into one list.
         */
        private val callbacks = mutableListOf<IMediaProjectionCallback>()
        var stopped = false

        override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun stop() {
            stopped = true
            // Iterates over a copy, so a callback that unregisters itself during onStop does not
            // change the list being looped over.
            callbacks.toList().forEach { it.onStop() }
        }
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        /**
         * Returns the flags unchanged.
         */
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        /**
         * Always valid, so the app under test sees the projection as usable until stop is called.
         */
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }
}
