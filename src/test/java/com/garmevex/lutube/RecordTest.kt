/*
 * Drives the record tab (Home1Fragment) through screen recording, screenshots, the floating tool
 * windows and the camera overlay. open() grants permissions and overlay drawing, builds
 * MainActivity and picks out the fragment. The helpers find floating windows through the shadow
 * window manager, read the record status label and list files saved under Movies/Screenshots.
 * Capture consent is answered by consent() with a FakeProjection. Results are then read from the
 * status label, saved file names, notifications, started services and whether a projection was
 * stopped. Settings such as delay, lock-continue and shake-stop are written through SaveUtil
 * before the step they affect.
 */
package com.garmevex.lutube

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.lutube.services.UploadService
import com.garmevex.lutube.ui.activity.MainActivity
import com.garmevex.lutube.ui.activity.home.Home1Fragment
import com.garmevex.lutube.utils.BitmapUtil
import com.garmevex.lutube.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.SensorEventBuilder
import java.io.File
import java.time.Duration

class RecordTest : AppTest() {
    /**
     * Read afresh on each access from Robolectric's current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: Home1Fragment
    /**
     * requireView() throws when the fragment has no view, so everything built on it is only usable
     * after open().
     */
    private val view get() = fragment.requireView()
    /**
     * Every notification posted so far, read through the shadow NotificationManager; tests poll
     * its size because posting happens later than the click.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The label has one text before and after a recording and another while it runs; tests compare
     * against those two fixed texts.
     */
    private val status get() = view.findViewById<TextView>(R.id.tvRecordStatus).text.toString()

    private fun open() {
        // Both grants are made before setup() so they are already in place when the activity and
        // fragment first run.
        grantPermissions()
        ShadowSettings.setCanDrawOverlays(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // first{} throws if no Home1Fragment was added, so the record tab must be the one shown at
        // start.
        fragment = activity.supportFragmentManager.fragments.first { it is Home1Fragment } as Home1Fragment
    }

    private fun click(id: Int) {
        view.findViewById<View>(id).performClick()
        // idle() after every click lets posted work finish before the next assertion.
        idle()
    }

    /** The first tap builds the floating windows; the next one asks for capture consent. */
    private fun startRecording(projection: FakeProjection = FakeProjection()) {
        click(R.id.startRecordLayout)
        click(R.id.startRecordLayout)
        consent(activity, projection)
    }

    /** A screenshot through the doodle window: a mirror display, then its own projection ends. */
    private fun screenshot() {
        val projection = FakeProjection()
        // The screenshot is taken with the camera icon inside the doodle window: window() finds
        // the overlay holding v2_camera and the same id is looked up inside it.
        window(R.id.v2_camera).findViewById<ImageView>(R.id.v2_camera).performClick()
        consent(activity, projection)
        val displays = app.getSystemService(DisplayManager::class.java)
        // The screenshot works through a virtual display named "screen-mirror".
        assertTrue(displays.displays.any { it.name == "screen-mirror" })
        // Advancing the clock 200 ms lets the delayed capture finish, after which its projection
        // must be stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(projection.stopped)
    }

    /**
     * orEmpty() turns a missing directory, where listFiles() returns null, into an empty list.
     */
    private fun saved() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Screenshots").listFiles().orEmpty().toList()

    /** The overlay window holding [id]. */
    private fun window(id: Int): View =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views.first { it.findViewById<View>(id) != null }

    @Test
    fun recordsTheScreenNotifiesStopsAndUploads() {
        login()
        open()
        startRecording()
        assertEquals("结束录制", status)
        // single() fails unless exactly one recording file was written.
        val file = saved().single()
        // The name is Screenshots-, an 8-digit group, a 6-digit group and the size, which is
        // 1280x720 under the default choices.
        assertTrue(file.name, file.name.matches(Regex("Screenshots-\\d{8}-\\d{6}-1280x720\\.mp4")))
        waitUntil("notification") { notifications.size == 1 }

        click(R.id.startRecordLayout)
        assertEquals("开始录制", status)
        // Stopping removes the notification and starts UploadService with the recording.
        assertTrue(notifications.isEmpty())
        val upload = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, upload.component!!.className)
        // Robolectric only records started services, so the captured intent is run through a
        // service controller; startCommand(0, 1) delivers it with flags 0 and start id 1.
        Robolectric.buildService(UploadService::class.java, upload).create().startCommand(0, 1)
        waitUntil("upload") { videos().length() == 1 }
        // The backend stores the upload under the local file's name.
        assertEquals(file.name, videos().getJSONObject(0).getString("title"))
    }

    @Test
    fun orientationAndQualityChoicesAreKeptAndSizeTheRecording() {
        open()
        // SaveUtil.getVideo() is 2 before any choice is made.
        assertEquals(2, SaveUtil.getVideo())
        click(R.id.screen2)
        click(R.id.quality1)
        // open() builds a fresh activity, so the selections shown must come from stored values.
        open()
        assertTrue(view.findViewById<LinearLayout>(R.id.screen2).isSelected)
        assertFalse(view.findViewById<LinearLayout>(R.id.screen1).isSelected)
        assertTrue(view.findViewById<LinearLayout>(R.id.quality1).isSelected)
        startRecording()
        // screen2 with quality1 records at 360x480; later screen1 with quality3 records at
        // 3840x2160, so the orientation choice decides which side is longer.
        assertTrue(saved().single().name.endsWith("-360x480.mp4"))
        // This click stops the recording. The choices are changed while stopped, and the next
        // click records again without another consent().
        click(R.id.startRecordLayout)
        click(R.id.quality3)
        click(R.id.screen1)
        click(R.id.startRecordLayout)
        // any() is used because the first recording is still in the directory.
        assertTrue(saved().any { it.name.endsWith("-3840x2160.mp4") })
    }

    @Test
    fun countdownDelaysTheStart() {
        // Set before open() so the fragment starts with a 3-second delay.
        SaveUtil.setDelayTime(3)
        open()
        startRecording()
        // Right after consent the label still shows the stopped text, and the countdown overlay is
        // visible instead.
        assertEquals("开始录制", status)
        assertEquals(View.VISIBLE, window(R.id.animLayout).visibility)
        // Advancing 4 s, one more than the 3 s delay, lets the countdown end and the recording
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("结束录制", status)
        assertEquals(1, saved().size)
        // The countdown is for recordings: a screenshot is taken at once.
        screenshot()
    }

    @Test
    fun stopsByNotificationScreenOffAndShake() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // The accelerometer is added before open(), ahead of anything that looks up sensors.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        open()
        startRecording()
        waitUntil("notification") { notifications.size == 1 }
        // The notification's first action carries a PendingIntent; sending it stops the recording.
        notifications[0].actions[0].actionIntent.send()
        idle()
        assertEquals("开始录制", status)

        // The projection is kept: the next tap records at once.
        click(R.id.startRecordLayout)
        // With lock-continue on, a screen-off broadcast leaves the recording running; with it off,
        // the same broadcast stops it.
        SaveUtil.setLockContinue(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals("结束录制", status)
        SaveUtil.setLockContinue(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals("开始录制", status)

        click(R.id.startRecordLayout)
        SaveUtil.setShakeStop(true)
        // Two readings 100 ms apart (timestamps 0 and 100,000,000 ns) with gravity on z and x
        // jumping from 0 to 30; with shake-stop on, this change stops the recording.
        listOf(floatArrayOf(0f, 0f, 9.8f), floatArrayOf(30f, 0f, 9.8f)).forEachIndexed { i, values ->
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).setTimestamp(i * 100_000_000L).build()
            )
        }
        idle()
        assertEquals("开始录制", status)
    }

    @Test
    fun screenshotMirrorsTheScreenThenEndsTheProjection() {
        open()
        click(R.id.functionLayout1)
        screenshot()
        // A recording after it asks for a projection of its own, and a screenshot while it runs
        // leaves it running.
        val recording = FakeProjection()
        // One tap goes straight to consent here, with no first tap to build windows, and this
        // recording gets its own FakeProjection.
        click(R.id.startRecordLayout)
        consent(activity, recording)
        waitUntil("notification") { notifications.size == 1 }
        screenshot()
        // The screenshot ran on its own projection, so the recording's single notification and its
        // projection remain.
        assertEquals(1, notifications.size)
        assertFalse(recording.stopped)

        // Saving a captured frame: a PNG in Pictures/Screenshots.
        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // saveBitmap returns a nullable File, and !! fails the test if nothing was saved.
        val png = BitmapUtil.saveBitmap(frame)!!
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"), png.parentFile)
        // Decoding the file and reading width 4 shows that a real image was written.
        assertEquals(4, BitmapFactory.decodeFile(png.path).width)
    }

    /**
     * Native graphics mode is needed so drawing produces real pixels that can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun doodleDrawsInTheChosenColourAndErases() {
        open()
        click(R.id.functionLayout2)
        // The first two clicks on functionLayout2 bring up the small paint window; tapping
        // paintSmall then opens the board.
        click(R.id.functionLayout2)
        val small = window(R.id.paintSmallLayout)
        assertEquals(View.VISIBLE, small.visibility)
        small.findViewById<View>(R.id.paintSmall).performClick()
        val board = window(R.id.middleContainer)
        assertEquals(View.VISIBLE, board.visibility)
        board.findViewById<View>(R.id.v2_color).performClick()
        // Row 3 of the colour list is the colour expected to paint Color.RED.
        board.findViewById<RecyclerView>(R.id.rvColor).row(3).performClick()
        val doodle = board.findViewById<FrameLayout>(R.id.middleContainer).getChildAt(0)
        // Laid out by hand at 200×200 so drawing has a size. The stroke runs along y=100 from x=20
        // to 180, crossing the centre pixel (100,100) that pixel() reads.
        doodle.layout(0, 0, 200, 200)
        fun stroke() = listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 180f, MotionEvent.ACTION_UP to 180f).forEach { (action, x) ->
            doodle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        }
        fun pixel() = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { doodle.draw(Canvas(it)) }.getPixel(100, 100)
        stroke()
        assertEquals(Color.RED, pixel())
        board.findViewById<View>(R.id.v2_clear).performClick()
        stroke()
        // After v2_clear the same stroke leaves the centre transparent, so the tool erases instead
        // of drawing.
        assertEquals(Color.TRANSPARENT, pixel())

        board.findViewById<View>(R.id.v2_cancel).performClick()
        // Cancelling hides the board and shows the small window again.
        assertEquals(View.GONE, board.visibility)
        assertEquals(View.VISIBLE, small.visibility)
    }

    @Test
    fun recordingControlAndAudioToolsToggle() {
        open()
        click(R.id.functionLayout1)
        // Two clicks on functionLayout1 show the video small window; a third click hides it.
        click(R.id.functionLayout1)
        assertEquals(View.VISIBLE, window(R.id.videoSmallLayout).visibility)
        val small = window(R.id.videoSmallLayout)
        // clickView reveals the video_tool controls.
        small.findViewById<View>(R.id.clickView).performClick()
        assertEquals(View.VISIBLE, small.findViewById<View>(R.id.video_tool).visibility)
        click(R.id.functionLayout1)
        assertEquals(View.GONE, small.visibility)

        // Each functionLayout4 click flips the stored audio setting.
        click(R.id.functionLayout4)
        assertTrue(SaveUtil.getAudio())
        click(R.id.functionLayout4)
        assertFalse(SaveUtil.getAudio())
    }

    @Test
    fun cameraToolShowsThePreviewAndSwitchesCameras() {
        // Camera 0 is registered as front and camera 1 as back, so switching has a second camera
        // to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        open()
        click(R.id.functionLayout3)
        click(R.id.functionLayout3)
        // 50 ms of clock time lets posted camera work run before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val overlay = window(R.id.cameraView)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.ivSwitch).visibility)
        val front = fragment.camera
        overlay.findViewById<View>(R.id.ivSwitch).performClick()
        // An identity check: switching must open a new Camera object.
        assertTrue(front !== fragment.camera)
        assertTrue(shadowOf(fragment.camera).isPreviewing)

        // Closing the window gives the camera back; opening it again takes one; so does leaving.
        val back = fragment.camera
        overlay.findViewById<View>(R.id.ivCancel).performClick()
        assertTrue(shadowOf(back).isReleased)
        click(R.id.functionLayout3)
        // Each poll advances the main looper clock 20 ms so delayed work can run before
        // fragment.camera is read.
        waitUntil("camera") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); fragment.camera != null }
        val reopened = fragment.camera!!
        assertFalse(shadowOf(reopened).isReleased)
        // Destroying the activity must release the camera taken by the reopened window.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(reopened).isReleased)
    }
}
