/*
 * Runs a home screen that configures and drives screen recording, screenshots and a set of
 * floating overlay windows (recording controls, doodle board, camera preview, countdown). initView
 * restores the saved orientation and quality choices from SaveUtil and wires the option buttons; a
 * tap on any function or start button calls initFloat, which inflates the overlay views, registers
 * them with FloatWindow under string tags and installs the handlers in executeClick. A recording
 * goes executeCapturing → requestMediaProjection → onActivityResult → optional countdown overlay →
 * startCapturing, which builds encoder configs, a reused VirtualDisplay and a ScreenRecorder;
 * stopping goes through stopRecorder, and stopRecordingAndOpenFile also hands the file to
 * UploadService. Overlays are mostly hidden by setting their root view to GONE after show() is
 * called on the window. Throughout the file, a non-null mRecorder is the signal that a recording
 * is active.
 */
package com.garmevex.lutube.ui.activity.home

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.Camera
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.os.SystemClock
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseApplication
import com.garmevex.lutube.base.BaseViewModelFragment
import com.garmevex.lutube.bean.UploadVideoResponse
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.core.AudioEncodeConfig
import com.garmevex.lutube.core.Notifications
import com.garmevex.lutube.core.ScreenRecorder
import com.garmevex.lutube.core.VideoEncodeConfig
import com.garmevex.lutube.listeners.ShakeListener
import com.garmevex.lutube.mvvm.view_model.TestViewModel
import com.garmevex.lutube.services.UploadService
import com.garmevex.lutube.ui.adapter.ColorAdapter
import com.garmevex.lutube.ui.adapter.ImageAdapter
import com.garmevex.lutube.ui.view.CameraView
import com.garmevex.lutube.ui.view.MiddleDoodleView
import com.garmevex.lutube.utils.BitmapUtil
import com.garmevex.lutube.utils.CountDownAnimUtil
import com.garmevex.lutube.utils.OkHttpUtils
import com.garmevex.lutube.utils.PermissionUtils
import com.garmevex.lutube.utils.SaveUtil
import com.garmevex.lutube.utils.toast
import com.garmevex.lutube.utils.WindowPermissionCheck
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.wudao.supersend.top.click
import com.wudao.supersend.utils.Logger
import com.yanzhenjie.permission.AndPermission
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.ViewStateListener
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Keeps the recording session (projection, recorder, virtual display) in fields, so that UI
 * handlers, recorder callbacks, broadcast receivers and onDestroy all reach and tear down the same
 * objects.
 */
class Home1Fragment : BaseViewModelFragment<TestViewModel>() {
    /**
     * Set in initView and later dereferenced with !! by requestMediaProjection, screenShots and
     * onActivityResult, so those must only run after initView.
     */
    private var mMediaProjectionManager: MediaProjectionManager? = null
    /**
     * The projection used for recording. Once it is set, executeCapturing starts recordings with
     * it directly instead of asking for consent again; onDestroy stops it and clears it.
     * Screenshots use their own short-lived projections and never touch this field.
     */
    private var mMediaProjection: MediaProjection? = null
    /**
     * Non-null exactly while a recording is set up or running: executeCapturing, updateViewStatus
     * and stopRecordingAndOpenFile all branch on it, and stopRecorder sets it back to null.
     */
    private var mRecorder: ScreenRecorder? = null
    /**
     * Receives progress through recording(time) while recording and is cleared in stopRecorder,
     * which uses !!, so stopRecorder (also called from onDestroy) relies on initView having
     * created it.
     */
    private var mNotifications: Notifications? = null
    /**
     * Created lazily by getOrCreateVirtualDisplay and reused for later recordings; released only
     * in onDestroy.
     */
    private var mVirtualDisplay: VirtualDisplay? = null
    /**
     * These lateinit overlay roots are assigned only by the initFunction*View methods inside
     * initFloat; touching them earlier (for example through updateViewStatus or a showFunction*
     * call) throws UninitializedPropertyAccessException.
     */
    private lateinit var view1: View
    private lateinit var view1_small: View
    private lateinit var view2: View
    private lateinit var view2_small: View

    /**
     * view3 is replaced on every createView3 call, so listeners and lookups always use the latest
     * camera-preview layout; view4 holds the countdown animation overlay.
     */
    private lateinit var view3: View
    private lateinit var view4: View
    /**
     * Filled by initShake and used for the haptic pulse when a shake stops the recording.
     */
    private var mVibrator: Vibrator? = null

    // 定时器
    private var time: TimeCount? = null
    /**
     * Nine columns lay the nine colour swatches out in a single row.
     */
    private val colorLayoutManager = GridLayoutManager(BaseApplication.mContext, 9)
    private val colorList: MutableList<Int> = ArrayList()
    /**
     * Item positions 0–8 of this adapter select the doodle colours in initFunction2View, so the
     * list order built in initView matters.
     */
    private val colorAdapter = ColorAdapter()


    //相机对象
    var camera: Camera? = null
    /**
     * The camera currently shown in the floating preview; every path that turns the preview off or
     * destroys the fragment releases it and sets it to null so the device camera is free again.
     */
    private var myCamera: Camera? = null

    //相机的拍摄方向
    private val FRONT = 1
    /**
     * FRONT (1) and BACK (2) are type selectors for openCamera, not hardware ids; the hardware
     * index lives in cameraId.
     */
    private val BACK = FRONT + 1

    //当前相机
    private var currentCameraType = FRONT
    /**
     * Index of the camera last opened by openCamera, used when setting the display orientation.
     */
    private var cameraId = 0

    /**
     * The request codes tell onActivityResult which consent result it is handling:
     * REQUEST_MEDIA_PROJECTION for a recording, EVENT_SCREENSHOT for a single screenshot.
     */
    private val REQUEST_MEDIA_PROJECTION = 1
    private val REQUEST_PERMISSIONS = 2
    /**
     * Action broadcast by the shake handler; mStopActionReceiver acts on it only while registered,
     * which is between startRecorder and stopRecorder.
     */
    private val ACTION_STOP = "com.garmevex.lutube.action.STOP"
    private val EVENT_SCREENSHOT = 22
    /**
     * Refreshed in createView3 to decide whether the switch-camera button is shown.
     */
    private var cameraCount = 1


    //需要申请的运行时权限
    private val permissionArray = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )


    /**
     * Scratch list rebuilt by initPermission on each call with the permissions from
     * permissionArray that are not yet granted.
     */
    private val mPermissionList: MutableList<String> = ArrayList()


    /**
     * The countdown timer is built once here, for 4000 ms with 1000 ms ticks, and started only by
     * executeCountDown.
     */
    override fun initData() {
        time = TimeCount(4000, 1000)
    }

    override fun layoutId(): Int = R.layout.layout_home_1

    override fun providerVMClass(): Class<TestViewModel> = TestViewModel::class.java

    override fun onResume() {
        super.onResume()
    }

    /**
     * Remember where the camera preview window was, so that rebuilding it after a permission grant
     * reopens it at the same spot; both start at 0.
     */
    private var floatCameraX = 0
    private var floatCameraY = 0
    private fun hasPermissions2s(): Boolean {
        val pm = BaseApplication.mContext.packageManager
        val externalFile: Int = pm.checkPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (externalFile == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    //检查权限
    private fun initPermission() {
        // Cleared first so that repeated calls do not pile up duplicate entries.
        mPermissionList.clear()
        var i = 0
        while (i < permissionArray.size) {
            if (!PermissionUtils.checkPhonePermission(requireActivity(), permissionArray[i])) {
                mPermissionList.add(permissionArray[i])
            }
            i++
        }
        //申请权限
        if (mPermissionList.size > 0) {
            // If any permission is missing, the whole permissionArray is requested, not only the
            // missing entries.
            PermissionUtils.requestPermissions(requireActivity(), permissionArray, 666)
        }
    }

    override fun start() {
    }

    override fun initView() {
        // The projection manager and notifications are created before anything else because later
        // click handlers and callbacks dereference them.
        mMediaProjectionManager = BaseApplication.mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mNotifications = Notifications(BaseApplication.mContext)
        initBanner()
        // 初始化摇一摇
        initShake()

        // Nine swatch images in the same order as the colour codes chosen by position in
        // initFunction2View.
        colorList.add(R.drawable.img_color_1)
        colorList.add(R.drawable.img_color_2)
        colorList.add(R.drawable.img_color_3)
        colorList.add(R.drawable.img_color_4)
        colorList.add(R.drawable.img_color_5)
        colorList.add(R.drawable.img_color_6)
        colorList.add(R.drawable.img_color_7)
        colorList.add(R.drawable.img_color_8)
        colorList.add(R.drawable.img_color_9)
        colorAdapter.setList(colorList)


        //屏幕、清晰度、功能等
        initScreen(SaveUtil.IsOrientation())

        // Each orientation button persists its choice through initScreen; the encoder reads it
        // back when the next recording is configured.
        requireView().findViewById<LinearLayout>(R.id.screen1).setOnClickListener {
            initScreen(true)
        }
        requireView().findViewById<LinearLayout>(R.id.screen2).setOnClickListener {
            initScreen(false)
        }

        // Restores the saved quality; a stored 0 is shown and saved as quality 2, see initQuality.
        initQuality(SaveUtil.getVideo())
        requireView().findViewById<LinearLayout>(R.id.quality1).setOnClickListener {
            initQuality(1)
        }
        requireView().findViewById<LinearLayout>(R.id.quality2).setOnClickListener {
            initQuality(2)
        }
        requireView().findViewById<LinearLayout>(R.id.quality3).setOnClickListener {
            initQuality(3)
        }

        // Any of these taps first builds the overlays through initFloat, so the lateinit views and
        // FloatWindow tags exist before executeClick's handlers, which rely on them, can run.
        requireView().findViewById<LinearLayout>(R.id.functionLayout1).click { initFloat() }
        requireView().findViewById<LinearLayout>(R.id.functionLayout2).click { initFloat() }
        requireView().findViewById<LinearLayout>(R.id.functionLayout3).click { initFloat() }
        requireView().findViewById<LinearLayout>(R.id.functionLayout4).click { initFloat() }
        requireView().findViewById<LinearLayout>(R.id.startRecordLayout).click { initFloat() }
    }

    /**
     * Highlights the chosen orientation (white text, selected background), un-highlights the other
     * and persists 1 for landscape or 2 for portrait; isLandscape() later treats only 1 as
     * landscape.
     */
    private fun initScreen(isLandscape: Boolean) {
        if (isLandscape) {
            requireView().findViewById<LinearLayout>(R.id.screen1).isSelected = true
            requireView().findViewById<TextView>(R.id.screen1_text)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))

            requireView().findViewById<LinearLayout>(R.id.screen2).isSelected = false
            requireView().findViewById<TextView>(R.id.screen2_text)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))

            SaveUtil.setOrientation(1)
            requireView().findViewById<ImageView>(R.id.screen2_img).setImageResource(R.drawable.screen2)
            requireView().findViewById<ImageView>(R.id.screen1_img).setImageResource(R.drawable.screen1_no)
        } else {
            requireView().findViewById<LinearLayout>(R.id.screen1).isSelected = false
            requireView().findViewById<TextView>(R.id.screen1_text)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))

            requireView().findViewById<LinearLayout>(R.id.screen2).isSelected = true
            requireView().findViewById<TextView>(R.id.screen2_text)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))

            SaveUtil.setOrientation(2)
            requireView().findViewById<ImageView>(R.id.screen2_img).setImageResource(R.drawable.screen2_no)
            requireView().findViewById<ImageView>(R.id.screen1_img).setImageResource(R.drawable.screen1)
        }
    }

    /**
     * Highlights one quality option and persists the value read by getSelectedWidthHeight. Case 0
     * behaves like 2: a stored 0 highlights the middle option and saves 2, which later gives
     * 1280×720. A value outside 0–3 matches no branch, so nothing changes.
     */
    private fun initQuality(quality: Int) {
        when (quality) {
            0 -> {
                requireView().findViewById<LinearLayout>(R.id.quality1).isSelected = false
                requireView().findViewById<TextView>(R.id.quality1_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))

                requireView().findViewById<LinearLayout>(R.id.quality2).isSelected = true
                requireView().findViewById<TextView>(R.id.quality2_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))

                requireView().findViewById<LinearLayout>(R.id.quality3).isSelected = false
                requireView().findViewById<TextView>(R.id.quality3_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
                SaveUtil.setVideo(2)
            }
            1 -> {
                requireView().findViewById<LinearLayout>(R.id.quality1).isSelected = true
                requireView().findViewById<TextView>(R.id.quality1_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))

                requireView().findViewById<LinearLayout>(R.id.quality2).isSelected = false
                requireView().findViewById<TextView>(R.id.quality2_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))

                requireView().findViewById<LinearLayout>(R.id.quality3).isSelected = false
                requireView().findViewById<TextView>(R.id.quality3_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
                SaveUtil.setVideo(1)
            }
            2 -> {
                requireView().findViewById<LinearLayout>(R.id.quality1).isSelected = false
                requireView().findViewById<TextView>(R.id.quality1_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))

                requireView().findViewById<LinearLayout>(R.id.quality2).isSelected = true
                requireView().findViewById<TextView>(R.id.quality2_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))

                requireView().findViewById<LinearLayout>(R.id.quality3).isSelected = false
                requireView().findViewById<TextView>(R.id.quality3_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
                SaveUtil.setVideo(2)
            }
            3 -> {
                requireView().findViewById<LinearLayout>(R.id.quality1).isSelected = false
                requireView().findViewById<TextView>(R.id.quality1_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))

                requireView().findViewById<LinearLayout>(R.id.quality3).isSelected = true
                requireView().findViewById<TextView>(R.id.quality3_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))

                requireView().findViewById<LinearLayout>(R.id.quality2).isSelected = false
                requireView().findViewById<TextView>(R.id.quality2_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
                SaveUtil.setVideo(3)
            }
        }
    }

    /**
     * Each call inflates all four overlay groups again and reassigns the lateinit views. The order
     * matters: the countdown view must exist before initAnim binds to it, and the views must exist
     * before executeClick's handlers use them.
     */
    private fun initFloat() {
        // 初始化录制中的浮窗函数
        initFunction1View()
        // 初始化涂鸦浮窗
        initFunction2View()
        // 初始相机浮窗
        initFunction3View()
        // 初始倒计时视图
        initFunction4ViewAnim()

        // 执行点击事件
        executeClick()
        // 设置倒计时动画效果
        initAnim()

        // 数据监听
        LiveEventBus.get<Any>("anim").observe(this, Observer<Any> { initAnim() })
    }

    /**
     * 初始化倒计时动画
     */
    private fun initAnim() {
        // Binds a CountDownAnimUtil to view4's image and layout, so initFunction4ViewAnim must
        // have inflated view4 first.
        Log.d("test", "重新初始化动画")
        val countDownAnimUtil = CountDownAnimUtil.initAnimal(
            view4.findViewById(R.id.ivAnim),
            view4.findViewById(R.id.animLayout)
        )
        // When the countdown ends the overlay is hidden and recording starts with the stored
        // projection; startCapturing returns at once if that projection is still null.
        countDownAnimUtil.setOnFinishListener(object : CountDownAnimUtil.OnFinishListener() {
            override fun finish() {
                // 结束动画效果
                Log.d("test", "动画结束,开始录屏")
                showFunction4(false)
                startCapturing(mMediaProjection)
            }
        })
    }

    /**
     * 初始化摇一摇
     */
    private fun initShake() {
        // The vibrator is looked up once here and reused by every shake event.
        mVibrator = activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        ShakeListener(activity as Context).setOnShakeListener {
            // A shake does anything only when the shake-to-stop setting is on.
            if (SaveUtil.getShakeStop()) {
                // Pattern {10, 1000} waits 10 ms and then vibrates for 1000 ms; repeat index -1
                // plays it only once.
                mVibrator?.vibrate(longArrayOf(10, 1000), -1)
                toast("摇一摇")
                // The stop broadcast reaches mStopActionReceiver only while a recording has it
                // registered; otherwise it has no effect.
                val intent = Intent().setAction(ACTION_STOP)
                BaseApplication.mContext.sendBroadcast(intent)
            }
        }
    }

    /**
     * 初始化轮播
     */
    private fun initBanner() {
        val list = ArrayList<Int>()
        list.add(R.drawable.img_material4)
        // Uses the nullable view, so if the fragment view does not exist yet the banner setup is
        // skipped without error.
        view?.findViewById<Banner<Int, ImageAdapter>>(R.id.mBanner)?.let {
            it.addBannerLifecycleObserver(this)
            it.setIndicator(CircleIndicator(it.context))
            it.setAdapter(ImageAdapter(list))
        }
    }

    /**
     * 执行点击事件
     */
    private fun executeClick() {
        // Toggles the compact recording-control overlay: the new selected state decides the icon,
        // the text colour and whether showFunction1Small shows the overlay.
        requireView().findViewById<LinearLayout>(R.id.functionLayout1).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.functionLayout1).isSelected =
                !requireView().findViewById<LinearLayout>(R.id.functionLayout1).isSelected

            // The state is read back after flipping it, so "selected" here means the user just
            // turned the option on.
            if (requireView().findViewById<LinearLayout>(R.id.functionLayout1).isSelected) {
                //选中 录屏
                requireView().findViewById<ImageView>(R.id.functionLayout1_img_no).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.functionLayout1_img).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.functionLayout1_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
            } else {
                requireView().findViewById<ImageView>(R.id.functionLayout1_img_no).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.functionLayout1_img).visibility =
                    View.VISIBLE
                Glide.with(requireActivity()).load(R.drawable.suspension).into(requireView().findViewById<ImageView>(R.id.functionLayout1_img))
                requireView().findViewById<TextView>(R.id.functionLayout1_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.bt_color))
            }

            showFunction1Small(requireView().findViewById<LinearLayout>(R.id.functionLayout1).isSelected)
        }
        // Toggles the doodle launcher icon overlay in the same flip-then-read way, swapping the
        // button's brush icon through Glide.
        requireView().findViewById<LinearLayout>(R.id.functionLayout2).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.functionLayout2).isSelected =
                !requireView().findViewById<LinearLayout>(R.id.functionLayout2).isSelected

            if (requireView().findViewById<LinearLayout>(R.id.functionLayout2).isSelected) {
                //选中 画笔
                Glide.with(requireActivity()).load(R.drawable.brush_no).into(requireView().findViewById<ImageView>(R.id.functionLayout2_img))
                requireView().findViewById<TextView>(R.id.functionLayout2_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
            } else {
                Glide.with(requireActivity()).load(R.drawable.brush).into(requireView().findViewById<ImageView>(R.id.functionLayout2_img))
                requireView().findViewById<TextView>(R.id.functionLayout2_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.bt_color))
            }

            showFunction2Small(requireView().findViewById<LinearLayout>(R.id.functionLayout2).isSelected)
        }

        // Toggles the floating camera preview. Turning it off releases the camera straight away;
        // turning it on needs the overlay permission and then runtime permissions before the
        // preview window is rebuilt.
        requireView().findViewById<LinearLayout>(R.id.functionLayout3).click {
            requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected =
                !requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected

            if (requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected) {
                //选中 摄像头
                requireView().findViewById<ImageView>(R.id.functionLayout3_img_no).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.functionLayout3_img).visibility =
                    View.GONE

                requireView().findViewById<TextView>(R.id.functionLayout3_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
            } else {
                requireView().findViewById<ImageView>(R.id.functionLayout3_img_no).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.functionLayout3_img).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.functionLayout3_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.bt_color))
                // Releasing on deselect frees the device camera even though the preview window
                // itself is only hidden.
                camera?.release()
                camera = null
            }

            // Without the overlay permission the button state still flips, but the window is
            // neither shown nor hidden and the choice is not saved.
            if (WindowPermissionCheck.checkPermission(activity)) {
                showFunction3(requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected)
                SaveUtil.setCamera(requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected)

                // 摄像头鉴权操作
                if (requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected) {
                    // After the runtime permissions are granted, an existing preview window is
                    // torn down and rebuilt, so createView3 opens the camera with those
                    // permissions in place.
                    AndPermission.with(this)
                        .runtime()
                        .permission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA
                        )
                        .onGranted { permissions ->
                            if (FloatWindow.get("functionView3") != null) {
                                val windowManager: WindowManager? = activity?.windowManager
                                val display: Display? = windowManager?.defaultDisplay
                                val widthScreen: Int = display?.width ?: 400
                                val heightScreen: Int = display?.height ?: 600
                                Logger.d("initFunction3View", "initFunction3View  widthScreen:$widthScreen   heightScreen:$heightScreen")
                                // Scales the 400 px width by the screen's aspect ratio; for a
                                // 1080×2340 display: 400 / 1080 × 2340 = 866.7, truncated to 866.
                                val height = (400 * 1.0 / widthScreen * heightScreen).toInt()
                                FloatWindow.get("functionView3").hide()
                                view3.rootView.visibility = View.GONE
                                // The old camera is stopped and released before the rebuild,
                                // because createView3 opens a camera again.
                                camera?.stopPreview()
                                camera?.release()
                                // The position is read before destroy(), because after destroy()
                                // the window can no longer be looked up to report it.
                                floatCameraX = FloatWindow.get("functionView3").x
                                floatCameraY = FloatWindow.get("functionView3").y
                                FloatWindow.destroy("functionView3")
                                // The window is rebuilt 10 ms later through a posted task and
                                // shown straight away, with a new view3 and a new camera.
                                Handler().postDelayed({ createView3(400, height, true) }, 10)
                            }
                        }
                        .onDenied { permissions ->
                        }
                        .start()
                }
            }
        }

        // The "functionLayout3" event syncs the button with the saved camera setting and shows or
        // hides the preview; the icon and text colour are not updated here.
        LiveEventBus.get("functionLayout3", String::class.java).observe(this) {
            Log.d("LiveEventBus", "functionLayout3")
            requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected =
                SaveUtil.getCamera()
            showFunction3(requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected)

        }

        // Toggles audio capture. The saved value is read by createAudioConfig and hasPermissions
        // when the next recording is set up, so it does not change a recording already running.
        requireView().findViewById<LinearLayout>(R.id.functionLayout4).click {
            requireView().findViewById<LinearLayout>(R.id.functionLayout4).isSelected =
                !requireView().findViewById<LinearLayout>(R.id.functionLayout4).isSelected

            if (requireView().findViewById<LinearLayout>(R.id.functionLayout4).isSelected) {
                //选中 声音
                requireView().findViewById<ImageView>(R.id.functionLayout4_img_no).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.functionLayout4_img).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.functionLayout4_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))

            } else {
                requireView().findViewById<ImageView>(R.id.functionLayout4_img_no).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.functionLayout4_img).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.functionLayout4_text)
                    .setTextColor(ContextCompat.getColor(requireActivity(), R.color.bt_color))
            }

            SaveUtil.setAudio(requireView().findViewById<LinearLayout>(R.id.functionLayout4).isSelected)


        }

        // The same button starts or stops recording, because executeCapturing checks whether
        // mRecorder is set.
        requireView().findViewById<LinearLayout>(R.id.startRecordLayout).click {
            executeCapturing()
        }
    }

    /**
     * 执行倒计时
     */
    private fun executeCountDown() {
        // Does nothing if initData has not yet created the timer.
        time?.start()
    }


    /**
     * Inner class so that its callbacks can reach the fragment's toast and executeCapturing.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(
        millisInFuture,
        countDownInterval
    ) {

        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the remaining time: 3999 ms becomes 3, so a 4 s timer shows
            // 3, 2, 1 and so on.
            val seconds = millisUntilFinished / 1000
            Log.d("test", "倒计时：millisUntilFinished：$seconds")
            toast(seconds.toString())
        }

        override fun onFinish() {
            Log.d("test", "TimeCount onFinish")
            // Ends by toggling capture, so it starts a recording when none runs and stops one when
            // it does.
            executeCapturing()
        }
    }

    /**
     * Calls show() on the window if it exists, then lets the root view's visibility decide whether
     * anything appears; hiding never calls hide().
     */
    private fun showFunction4(isShow: Boolean) {
        if (FloatWindow.get("functionView4") != null) {
            FloatWindow.get("functionView4").show()
        }
        view4.rootView.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Same pattern for the camera preview; the null check covers the gap while the window is
     * destroyed and not yet rebuilt.
     */
    private fun showFunction3(isShow: Boolean) {
        if (FloatWindow.get("functionView3") != null) {
            FloatWindow.get("functionView3").show()
        }
        view3.rootView.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * No null check here: this needs initFunction2View to have built the "functionView2_small"
     * window first.
     */
    private fun showFunction2Small(isShow: Boolean) {
        FloatWindow.get("functionView2_small").show()
        view2_small.rootView.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun showFunction2(isShow: Boolean) {
        FloatWindow.get("functionView2").show()
        view2.rootView.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Needs initFunction1View to have built the "functionView1_small" window first.
     */
    private fun showFunction1Small(isShow: Boolean) {
        FloatWindow.get("functionView1_small").show()
        view1_small.rootView.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Needs initFunction1View to have built the "functionView1_recording" window first.
     */
    private fun showFunction1(isShow: Boolean) {
        FloatWindow.get("functionView1_recording").show()
        view1.rootView.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * 初始化动画
     */
    private fun initFunction4ViewAnim() {
        // The countdown overlay covers the whole display; if the activity is gone, 9999 stands in
        // for both sides.
        val windowManager: WindowManager? = activity?.windowManager
        val display: Display? = windowManager?.defaultDisplay
        val widthScreen: Int = display?.width ?: 9999
        val heightScreen: Int = display?.height ?: 9999
        view4 = LayoutInflater.from(context).inflate(R.layout.layout_function_view4_anim, null)

        // Starts hidden; showFunction4(true) reveals it when a countdown begins.
        view4.rootView.visibility = View.GONE

        FloatWindow.with(BaseApplication.mContext)
            .setView(view4)
            .setWidth(widthScreen).setHeight(heightScreen) //设置悬浮控件宽高
            .setX(0, 0f) //设置控件初始位置
            .setY(1, 0f)
            .setDesktopShow(true) // 桌面显示
            .setTag("functionView4").build()

    }

    /**
     * 初始相机浮窗
     */
    private fun initFunction3View() {
        // 动态定义宽和高
        val windowManager: WindowManager? = activity?.windowManager
        // Falls back to 400×600 when there is no activity, so the aspect-ratio height below still
        // has a value.
        val display: Display? = windowManager?.defaultDisplay
        val widthScreen: Int = display?.width ?: 400
        val heightScreen: Int = display?.height ?: 600
        Logger.d("initFunction3View", "initFunction3View  widthScreen:$widthScreen   heightScreen:$heightScreen")

        val width = 400
        // Example: a 720×1280 screen gives 400 / 720 × 1280 = 711.1, truncated to 711.
        val height = (width * 1.0 / widthScreen * heightScreen).toInt()
        Logger.d("initFunction3View", "initFunction3View  width:$width   height:$height")

        // 初始化，并且不显示view
        createView3(width, height, false)
    }

    /**
     * isShow 是否显示窗口
     */
    fun createView3(width: Int, height: Int, isShow: Boolean) {
        // A fresh layout on each call replaces view3; listeners on the previous layout stay with
        // that discarded view.
        view3 = LayoutInflater.from(context).inflate(R.layout.layout_function_view3, null)

        // 设置位置
        FloatWindow.with(BaseApplication.mContext)
            .setView(view3)
            .setWidth(450).setHeight(750) //设置悬浮控件宽高
            .setX(floatCameraX) //设置控件初始位置
            .setY(floatCameraY)
            .setDesktopShow(true) // 桌面显示
            .setTag("functionView3").build()

        // 设置显示
        showFunction3(isShow)

        // 取消
        view3.findViewById<ImageView>(R.id.ivCancel).click {
            showFunction3(false)
            requireView().findViewById<LinearLayout>(R.id.functionLayout3).isSelected = false
            requireView().findViewById<ImageView>(R.id.functionLayout3_img_no).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.functionLayout3_img).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.functionLayout3_text)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.bt_color))
            // The hidden window gives the camera back; showing it again rebuilds it with a new one.
            camera?.release()
            camera = null
        }

        // width and height are only the starting size for the drag-to-resize handle; the window
        // itself is built at a fixed 450×750.
        changeCameraSize(width, height)


        // 判断摄像头数量，如果大于1，显示切换按钮
        cameraCount = Camera.getNumberOfCameras()
        // The switch button appears only when the device reports more than one camera.
        if (cameraCount > 1) {
            view3.findViewById<ImageView>(R.id.ivSwitch).visibility = View.VISIBLE
        } else {
            view3.findViewById<ImageView>(R.id.ivSwitch).visibility = View.GONE
        }

        // openCamera returns null when no camera of the current type exists; Camera.open can also
        // throw (for example when the camera is busy), which is caught here so the window still
        // appears without a preview.
        try {
            camera = openCamera(currentCameraType)
            // cameraId is the index of the camera openCamera opened, not the FRONT/BACK constant.
            setCameraDisplayOrientation(activity, cameraId, camera)
            view3.findViewById<CameraView>(R.id.cameraView).init(camera)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 摄像头切换

        view3.findViewById<ImageView>(R.id.ivSwitch).click { changeCamera() }
    }

    //切换摄像头
    private fun changeCamera() {
        // Needs an open camera. The old camera is stopped and released before the other one is
        // opened, so both are never held at once.
        camera!!.stopPreview()
        camera!!.release()
        // Switches between the two type selectors; openCamera also records the new type in
        // currentCameraType.
        if (currentCameraType == FRONT) {
            camera = openCamera(BACK)
        } else if (currentCameraType == BACK) {
            camera = openCamera(FRONT)
        }
        // openCamera has already updated cameraId to the newly opened camera by now.
        setCameraDisplayOrientation(activity, cameraId, camera)
        // The new camera is attached to the existing preview surface and started straight away, so
        // no new window is needed.
        camera!!.setPreviewDisplay(view3.findViewById<CameraView>(R.id.cameraView).holder)
        camera!!.startPreview()
    }

    /**
     * 根据类型打开相机
     *
     * @param type
     * @return
     */
    private fun openCamera(type: Int): Camera? {
        // 打开指定摄像头
        var faceId = -1
        // Scans every camera and keeps the last index seen for each facing. For example, ids 0 =
        // back and 1 = front make FRONT open 1 and BACK open 0.
        var backId = -1
        val count = Camera.getNumberOfCameras() // 获取摄像头个数
        // 检查后置与前置摄像头ID
        val cameraInfo = Camera.CameraInfo()
        for (cameraId in 0 until count) {
            Camera.getCameraInfo(cameraId, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                faceId = cameraId
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backId = cameraId
            }
        }
        // currentCameraType is updated even when no camera of that type exists and null is
        // returned.
        currentCameraType = type
        if (type == FRONT && faceId != -1) {
            cameraId = faceId
            return Camera.open(faceId)
        } else if (type == BACK && backId != -1) {
            cameraId = backId
            return Camera.open(backId)
        }
        return null
    }

    //拖动缩放按钮调整相机视图的大小
    private fun changeCameraSize(width: Int, height: Int) {
        // These locals are captured by the listener and survive between gestures, so a new drag
        // continues from the size the last one left.
        var xDown = 0f
        var yDown = 0f
        var widthV = 0f
        var heightV = 0f
        view3.findViewById<ImageView>(R.id.ivSize).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        xDown = event.rawX
                        yDown = event.rawY
                    }
                    MotionEvent.ACTION_UP -> {
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val xUp = event.rawX
                        val yUp = event.rawY
                        // Each move adds only the distance since the previous event, then the
                        // reference point moves to the current position. Example: width 400, a 30
                        // px drag right and then another 20 px gives 400 + 50 = 450.
                        widthV += (-xDown + xUp)
                        heightV += (-yDown + yUp)
                        //控制相机的宽度和高度变化
                        val cameraView = view3.findViewById<CameraView>(R.id.cameraView)
                        val params = cameraView.layoutParams
                        params.width = (width + widthV).toInt()
                        params.height = (height + heightV).toInt()
                        cameraView.layoutParams = params
                        xDown = xUp
                        yDown = yUp
                    }
                    else -> {
                    }
                }
                // Returning true consumes the touch, so the later MOVE events of the same gesture
                // keep coming here.
                return true
            }
        })
    }

    /**
     * Builds the full-screen doodle board and its collapsed launcher icon; the doodle view is a
     * local captured by the tool and colour listeners.
     */
    private fun initFunction2View() {
        val windowManager: WindowManager? = activity?.windowManager
        val display: Display? = windowManager?.defaultDisplay
        // Uses 9999 for either side when there is no activity to measure.
        val widthScreen: Int = display?.width ?: 9999
        val heightScreen: Int = display?.height ?: 9999
        view2 = LayoutInflater.from(context).inflate(R.layout.layout_function_view2, null)

        FloatWindow.with(BaseApplication.mContext)
            .setView(view2)
            .setWidth(widthScreen).setHeight(heightScreen) //设置悬浮控件宽高
            .setX(0, 0f) //设置控件初始位置
            .setY(1, 0f)
            .setDesktopShow(true) // 桌面显示
            .setTag("functionView2").build()

        //画板界面初始化
        view2.findViewById<ImageView>(R.id.v2_paint).isSelected = true
        // The doodle view fills the board's middle container, so drawing covers that whole area.
        val doodleView = MiddleDoodleView(context)
        view2.findViewById<FrameLayout>(R.id.middleContainer).addView(
            doodleView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        view2.findViewById<RecyclerView>(R.id.rvColor).layoutManager = colorLayoutManager
        view2.findViewById<RecyclerView>(R.id.rvColor).adapter = colorAdapter
        // The position selects one of nine fixed colour codes in the same order as the swatches; a
        // position outside 0–8 changes nothing.
        colorAdapter.setOnItemClickListener { adapter, view, position ->
            when (position) {
                0 -> doodleView.setColorParse("#000000")
                1 -> doodleView.setColorParse("#FBFBFB")
                2 -> doodleView.setColorParse("#FF6D00")
                3 -> doodleView.setColorParse("#FF0000")
                4 -> doodleView.setColorParse("#FFFF00")
                5 -> doodleView.setColorParse("#99FF00")
                6 -> doodleView.setColorParse("#00A2FF")
                7 -> doodleView.setColorParse("#6500FF")
                8 -> doodleView.setColorParse("#FF0090")
            }
        }

        //截图
        view2.findViewById<ImageView>(R.id.v2_camera).click { screenShots() }
        //画笔
        view2.findViewById<ImageView>(R.id.v2_paint).click {
            // Paint, eraser and colour act as a single choice: the tapped one is selected and the
            // other two cleared; only the eraser makes the doodle view delete strokes.
            view2.findViewById<ImageView>(R.id.v2_paint).isSelected = true
            view2.findViewById<ImageView>(R.id.v2_clear).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_color).isSelected = false

            view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.GONE
            doodleView.setDeletable(false)
        }
        //橡皮擦
        view2.findViewById<ImageView>(R.id.v2_clear).click {
            view2.findViewById<ImageView>(R.id.v2_paint).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_clear).isSelected = true
            view2.findViewById<ImageView>(R.id.v2_color).isSelected = false

            view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.GONE
            doodleView.setDeletable(true)
        }
        //颜色
        view2.findViewById<ImageView>(R.id.v2_color).click {
            toast("颜色")
            view2.findViewById<ImageView>(R.id.v2_paint).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_clear).isSelected = false
            view2.findViewById<ImageView>(R.id.v2_color).isSelected = true
            // Only the colour tool shows the swatch row; paint and eraser hide it again.
            view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.VISIBLE
            doodleView.setDeletable(false)
        }
        //退出
        view2.findViewById<ImageView>(R.id.v2_cancel).click {
            // Closing the board collapses it to the small launcher icon rather than removing the
            // window.
            showFunction2(false)
            showFunction2Small(true)
        }

        // 画笔浮窗
        FloatWindow.get("functionView2").show()
        // The window is shown once at build time while its content is GONE; later, showFunction2
        // reveals the board just by changing visibility.
        view2.rootView.visibility = View.GONE

        // 颜色下拉列表
        view2.findViewById<RecyclerView>(R.id.rvColor).visibility = View.INVISIBLE


        // 小图标
        view2_small = LayoutInflater.from(context).inflate(R.layout.layout_function_view2_small, null)

        // 不显示小图标
        view2_small.rootView.visibility = View.GONE
        // The icon window takes its width and height from the layout parameters of the inflated
        // paintSmallLayout.
        FloatWindow.with(BaseApplication.mContext)
            .setWidth(view2_small.findViewById<RelativeLayout>(R.id.paintSmallLayout).layoutParams.width) //设置悬浮控件宽高
            .setHeight(view2_small.findViewById<RelativeLayout>(R.id.paintSmallLayout).layoutParams.height)
            .setView(view2_small)
            .setX(0, 0f) //设置控件初始位置
            .setY(1, 0.5f)
            .setDesktopShow(true) // 桌面显示
            .setTag("functionView2_small").build()
        // Tapping the icon swaps back from the icon to the full board.
        view2_small.findViewById<ImageView>(R.id.paintSmall).click {
            showFunction2Small(false)
            showFunction2(true)
        }
    }

    /**
     * Builds two recording-control overlays, a full panel and a compact icon, both starting
     * hidden; their start and end buttons all go through executeCapturing, and updateViewStatus
     * decides which buttons show.
     */
    private fun initFunction1View() {

        Log.d("test", "初始化方法被调用initFunction1View ")
        view1 = LayoutInflater.from(context).inflate(R.layout.layout_function_view1_recording, null)

        // 初始化不显示,完全隐藏
        view1.rootView.visibility = View.GONE

        // 停止录屏
        view1.findViewById<RelativeLayout>(R.id.endRecord).click {
            // Ends the recording when one is running; with no recorder the same call would start
            // one.
            executeCapturing()
        }
        view1.findViewById<RelativeLayout>(R.id.stopRecord).click {

        }
        // 屏幕截图
        view1.findViewById<RelativeLayout>(R.id.screenShots).click {
            // Screenshots work from the panel whether or not a recording is running, because they
            // use a separate projection.
            screenShots()
        }
        // Collapses the panel to the compact icon.
        view1.findViewById<ImageView>(R.id.ivCancelVideo).click {
            showFunction1Small(true)
            showFunction1(false)
        }

        // 设置宽和高，位置
        FloatWindow.with(BaseApplication.mContext)
            .setWidth(view1.findViewById<LinearLayout>(R.id.rootLayout_r).layoutParams.width) //设置悬浮控件宽高
            .setHeight(view1.findViewById<LinearLayout>(R.id.rootLayout_r).layoutParams.height)
            .setX(0, 0.3f) //设置控件初始位置
            .setY(1, 0.8f)
            .setDesktopShow(true) // 桌面显示
            .setView(view1)
            .setTag("functionView1_recording")
            .setViewStateListener(FunctionView1ViewStateListener())
            .build()


        // 小图标
        view1_small = LayoutInflater.from(context).inflate(R.layout.layout_function_view1_small, null)

        // 初始隐藏
        view1_small.rootView.visibility = View.GONE
        // The compact window takes its size from videoSmallLayout's layout parameters.
        FloatWindow.with(BaseApplication.mContext)
            .setWidth(view1_small.findViewById<RelativeLayout>(R.id.videoSmallLayout).layoutParams.width) //设置悬浮控件宽高
            .setHeight(view1_small.findViewById<RelativeLayout>(R.id.videoSmallLayout).layoutParams.height)
            .setView(view1_small)
            .setX(0, 0.8f) //设置控件初始位置
            .setY(1, 0.5f)
            .setDesktopShow(true) // 桌面显示
            .setTag("functionView1_small").build()

        // 开始录制
        view1_small.findViewById<ImageView>(R.id.startRecord_small).click {
            // Both small buttons call the same toggle; updateViewStatus shows only the one that
            // matches the current state.
            executeCapturing()
        }

        // 结束录制
        view1_small.findViewById<ImageView>(R.id.endRecord_small).click {
            executeCapturing()
        }

        // 屏幕截图
        view1_small.findViewById<ImageView>(R.id.screenShots_small).click {

            screenShots()
        }

        // 点击控制菜单显示隐藏
        var isShowSmallRecordView = false
        // The menu flag is a captured local, so each new initFunction1View call starts with the
        // menu considered hidden.
        view1_small.findViewById<View>(R.id.clickView).setOnClickListener {
            Log.d(TAG, "initFunction1View: +++++++++++$isShowSmallRecordView")
            if (isShowSmallRecordView) {
                view1_small.findViewById<LinearLayout>(R.id.video_tool).visibility = View.GONE
                isShowSmallRecordView = false
            } else {
                view1_small.findViewById<LinearLayout>(R.id.video_tool).visibility = View.VISIBLE
                isShowSmallRecordView = true
            }
        }
    }


    /**
     * 执行录屏
     */
    private fun executeCapturing() {
        // Stops when recording; otherwise checks permissions, asks for capture consent once, and
        // then starts either straight away or through the countdown overlay. Missing permissions
        // lead to requestPermissions, whose grant calls back here.
        if (mRecorder != null) {
            stopRecordingAndOpenFile(BaseApplication.mContext)
        } else if (hasPermissions()) {
            // A null projection means consent has not yet been given; onActivityResult continues
            // the start once it has.
            if (mMediaProjection == null) {
                requestMediaProjection()
            } else {

                Logger.d("test", "开始录屏  ${SaveUtil.getDelayTime()}")
                // With no delay set recording starts at once; otherwise the countdown overlay
                // plays and initAnim's finish listener starts recording.
                if (SaveUtil.getDelayTime() == 0) {
                    startCapturing(mMediaProjection)
                } else {
                    CountDownAnimUtil.clickAnimal()
                    showFunction4(true)
                }
            }
        } else {
            requestPermissions()
        }
        // Refreshes the controls immediately; while the consent dialog or countdown is pending
        // mRecorder is still null, so the idle state is shown until startCapturing refreshes
        // again.
        updateViewStatus()
    }

    /**
     * 开始录制
     *
     * @param mediaProjection
     */
    private fun startCapturing(mediaProjection: MediaProjection?) {
        // A missing projection means there is nothing to record, so the call returns without any
        // message.
        if (mediaProjection == null) {
            return
        }

        toast("开始录制")

        val video: VideoEncodeConfig? = createVideoConfig()
        val audio: AudioEncodeConfig? = createAudioConfig()
        // Only the video config is required; a null audio config records without sound.
        if (video == null) {
            toast(getString(R.string.create_screenRecorder_failure))
            return
        }
        val dir = getSavingDir()
        if (!dir.exists() && !dir.mkdirs()) {
            cancelRecorder()
            return
        }
        val sdf = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        // Produces names such as Screenshots-<yyyyMMdd-HHmmss>-1280x720.mp4, so the size can be
        // read from the file name.
        val savedFile = File(dir, "Screenshots-" + sdf.format(Date()) + "-" + video.width + "x" + video.height + ".mp4")
        Log.d("@@", "Create recorder with :$video \n $audio\n $savedFile")
        // The recorder is created before the final permission check, so cancelRecorder has
        // something to stop if permissions were revoked in the meantime.
        mRecorder = newRecorder(mediaProjection, video, audio, savedFile)

        if (hasPermissions()) {
            startRecorder()
        } else {
            cancelRecorder()
        }

        updateViewStatus()
    }

    /**
     * Wraps the virtual display and encoder configs in a ScreenRecorder and wires its callbacks to
     * notifications, cleanup and media scanning.
     */
    private fun newRecorder(mediaProjection: MediaProjection, video: VideoEncodeConfig, audio: AudioEncodeConfig?, output: File): ScreenRecorder {
        val display = getOrCreateVirtualDisplay(mediaProjection, video)
        val recorder = ScreenRecorder(video, audio, display, output.absolutePath)
        recorder.setCallback(object : ScreenRecorder.Callback {
            // Presentation time of the first recorded frame, so that elapsed time counts from the
            // start of this recording.
            var startTime: Long = 0
            override fun onStop(error: Throwable?) {
                // The stop callback may arrive off the main thread, so stopRecorder is posted to
                // the UI thread, and only while the fragment is attached to an activity.
                if (activity != null)
                    requireActivity().runOnUiThread { stopRecorder() }
                if (error != null) {
                    toast("Recorder error ! See logcat for more details")
                    error.printStackTrace()
                    // A failed recording deletes its partial file; a successful one is broadcast
                    // to the media scanner so it shows in galleries.
                    output.delete()
                } else {
                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setData(Uri.fromFile(output))
                    context?.sendBroadcast(intent)
                }
            }

            override fun onStart() {
                mNotifications?.recording(0)
            }

            override fun onRecording(presentationTimeUs: Long) {
                if (startTime <= 0) {
                    startTime = presentationTimeUs
                }
                // Microseconds to milliseconds since the first frame: 2 500 000 µs later gives
                // 2500.
                val time = (presentationTimeUs - startTime) / 1_000
                mNotifications?.recording(time)
            }
        })
        return recorder
    }

    /**
     * Keeps one virtual display for all recordings. It is created without a surface at dpi 1, and
     * resized only when the requested size changes; for example, 1280×720 followed by a 480×360
     * recording resizes it to 480×360.
     */
    private fun getOrCreateVirtualDisplay(mediaProjection: MediaProjection, config: VideoEncodeConfig): VirtualDisplay? {
        if (mVirtualDisplay == null) {
            mVirtualDisplay = mediaProjection.createVirtualDisplay(
                "ScreenRecorder-display0",
                config.width, config.height, 1 /*dpi*/,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                null /*surface*/, null, null
            )
        } else {
            // resize if size not matched
            val size = Point()
            mVirtualDisplay?.display?.getSize(size)
            if (size.x != config.width || size.y != config.height) {
                mVirtualDisplay?.resize(config.width, config.height, 1)
            }
        }
        return mVirtualDisplay
    }

    private fun getSavingDir(): File {
        // Recordings go to a Screenshots folder inside the shared Movies directory.
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Screenshots")
    }

    /**
     * 申请录屏权限
     */
    private fun requestMediaProjection() {
        Log.d("test", "调用方法 requestMediaProjection")
        // Launched through the activity, so the consent result reaches this fragment's
        // onActivityResult only if the host activity passes it on.
        val captureIntent: Intent = mMediaProjectionManager!!.createScreenCaptureIntent()
        activity?.startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION)
    }

    /**
     * 申请权限截图
     */
    private fun screenShots() {
        Log.d("test", "调用方法 screenShots")
        // Each screenshot asks for capture consent again under its own request code, independently
        // of any recording projection.
        if (hasPermissions()) {
            // 这里获取媒体录制的授权。
            val captureIntent: Intent = mMediaProjectionManager!!.createScreenCaptureIntent()
            activity?.startActivityForResult(captureIntent, EVENT_SCREENSHOT)
        } else {
            requestPermissions()
        }
    }

    /**
     * Held in a field so the finally block can close whichever image the delayed task acquired.
     */
    private var image: Image? = null

    /**
     * 屏幕截图
     */
    private fun screenShotsResult(mediaProjection: MediaProjection) {
        // Mirrors the default display into an ImageReader at full pixel size and density, grabs
        // one frame after a short delay, saves it as a bitmap, then releases every capture object
        // and stops the projection.
        Log.e("ScreenShot", "captureScreen...")
        val displayMetrics = DisplayMetrics()
        BaseApplication.mContext.let {
            val windowManager = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width: Int = displayMetrics.widthPixels
            val height: Int = displayMetrics.heightPixels
            Log.e("ScreenShot", "displayMetrics width=$width, height=$height")

            // RGBA_8888 matches the four bytes per pixel of an ARGB_8888 bitmap, so
            // copyPixelsFromBuffer can copy the plane's bytes directly; two images may be
            // buffered.
            val imageReader = ImageReader.newInstance(
                width,
                height,
                PixelFormat.RGBA_8888,
                2
            )
            val imageDisplay: VirtualDisplay = mediaProjection.createVirtualDisplay(
                "screen-mirror",
                width,
                height,
                displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.surface,
                null,
                null
            )

            // The 100 ms delay gives the mirroring display time to push a frame into the reader.
            // If no frame has arrived, acquireLatestImage returns null and nothing is saved or
            // toasted.
            // 延迟100毫秒后读取画面
            Handler().postDelayed({
                try {
                    // acquireLatestImage returns the newest frame and drops older ones, so only
                    // one image is held.
                    image = imageReader.acquireLatestImage()
                    image?.let {
                        val planes: Array<Image.Plane> = it.planes
                        val buffer: ByteBuffer = planes[0].buffer
                        // The row stride can be wider than width × pixelStride because of padding.
                        // The extra bytes are turned into extra pixel columns so that
                        // copyPixelsFromBuffer gets a bitmap exactly as large as the buffer. For
                        // example, width 1080, pixelStride 4 and rowStride 4352 give (4352 − 4320)
                        // / 4 = 8, so the bitmap is 1088 px wide; those columns are then cut off.
                        val width = image!!.width + (planes[0].rowStride - planes[0].pixelStride * image!!.width) / planes[0].pixelStride
                        val height = image!!.height
                        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        bitmap.copyPixelsFromBuffer(buffer)
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, image!!.width, height)
                        Log.e("ScreenShot", "屏幕截图成功!")
                        toast("屏幕截图成功!")
                        // The cropped bitmap is saved before recycle frees its pixels.
                        BitmapUtil.saveBitmap(bitmap)
                        bitmap.recycle()
                    }


                } catch (e: Exception) {
                    // Any failure while reading or saving is reported by a toast; cleanup still
                    // runs in finally.
                    Log.e("ScreenShot", "截图出现异常：$e")
                    toast("屏幕截图失败!")
                } finally {
                    // Every screenshot tears down its reader and display and stops its own
                    // projection, so the next screenshot asks for capture consent again.
                    image?.close()
                    imageReader.close()
                    imageDisplay.release()
                    imageReader.setOnImageAvailableListener(null, null)
                    mediaProjection.stop()
                }
            }, 100)
        }
    }


    /**
     * 配置录音
     */
    private fun createAudioConfig(): AudioEncodeConfig? {
        // With audio off no config is returned, and the recording has no sound track.
        val audio = SaveUtil.getAudio()
        Log.d("test", "配置 audio$audio")
        if (!audio) {
            return null
        }
        val codec = getSelectedAudioCodec()
        if (codec == null) {
            return null
        }
        val bitrate = getSelectedAudioBitrate()
        val samplerate = getSelectedAudioSampleRate()
        val channelCount = getSelectedAudioChannelCount()
        val profile = getSelectedAudioProfile()
        // AAC at 80 kbps, 44.1 kHz and one channel, all fixed values from the getters below.
        return AudioEncodeConfig(codec, MediaFormat.MIMETYPE_AUDIO_AAC, bitrate, samplerate, channelCount, profile)
    }

    /**
     * 配置实体类
     */
    private fun createVideoConfig(): VideoEncodeConfig? {
        // 设置编码
        val codec: String = getSelectedVideoCodec() ?: return null
        Log.d("test", "设置 codec:$codec")

        // 关键帧间隔
        val iframe: Int = getSelectedIFrameInterval()
        Log.d("test", "设置 iframe:$iframe")

        // 比特率 800000
        val bitrate: Int = getSelectedVideoBitrate()
        Log.d("test", "设置 bitrate:$bitrate")
        val framerate: Int = getSelectedFramerate()
        Log.d("test", "设置 framerate:$framerate")
        val isLandscape: Boolean = isLandscape()
        Log.d("test", "设置 isLandscape:$isLandscape")
        // Landscape takes the table's pair as given, portrait swaps it; quality 2 in portrait
        // gives width 720 and height 1280.
        val width: Int = getSelectedWidthHeight()[if (isLandscape) 0 else 1]
        val height: Int = getSelectedWidthHeight()[if (isLandscape) 1 else 0]
        Log.d("test", "设置 width:$width")
        Log.d("test", "设置 height:$height")
        // Always null, so the encoder gets no explicit profile level.
        val profileLevel: MediaCodecInfo.CodecProfileLevel? = getSelectedProfileLevel()
        return VideoEncodeConfig(width, height, bitrate, framerate, iframe, codec, MediaFormat.MIMETYPE_VIDEO_AVC, profileLevel)
    }

    private fun getSelectedFramerate(): Int {
        return SaveUtil.getFrames()
    }

    private fun isLandscape(): Boolean {
        return SaveUtil.getOrientation() == 1
    }

    private fun getSelectedWidthHeight(): IntArray {
        // Quality 1 is 480×360, 2 is 1280×720 and 3 is 3840×2160. Any other stored value falls
        // back to 1280×720.
        return when (SaveUtil.getVideo()) {
            1 -> {
                intArrayOf(480, 360)
            }
            2 -> {
                intArrayOf(1280, 720)
            }
            3 -> {
                intArrayOf(3840, 2160)
            }
            else -> {
                intArrayOf(1280, 720)
            }
        }
    }

    private fun getSelectedProfileLevel(): MediaCodecInfo.CodecProfileLevel? {
        // no used level for h264
        return null
    }

    private fun getSelectedVideoBitrate(): Int {
        // A fixed 800 000 bit/s for every resolution, including 3840×2160.
        return 800000
    }

    private fun getSelectedIFrameInterval(): Int {
        return 1
    }

    private fun getSelectedAudioChannelCount(): Int {
        // Mono
        return 1
    }

    private fun getSelectedAudioProfile(): Int {
        return 1
    }

    private fun getSelectedAudioSampleRate(): Int {
        return 44100
    }

    private fun getSelectedAudioBitrate(): Int {
        return 80000
    }


    /**
     * Attached to the recording panel; only onShow does anything, by logging.
     */
    private class FunctionView1ViewStateListener : ViewStateListener {
        override fun onPositionUpdate(x: Int, y: Int) {}
        override fun onShow() {
            Log.d("test", "已显示")
        }

        override fun onHide() {}
        override fun onDismiss() {}
        override fun onMoveAnimStart() {}
        override fun onMoveAnimEnd() {}
        override fun onBackToDesktop() {}
    }

    private fun getSelectedAudioCodec(): String? {
        // Fixed software encoder names, so the null checks in the config builders are never
        // triggered by these getters.
        return "OMX.google.aac.encoder"
    }

    private fun getSelectedVideoCodec(): String? {
        return "OMX.google.h264.encoder"
    }


    /**
     * 检查是否有权限
     */
    private fun hasPermissions(): Boolean {
        // Needs the storage write permission, and the microphone permission only when audio is on.
        val pm = BaseApplication.mContext.packageManager
        val packageName = BaseApplication.mContext.packageName
        var granted = PackageManager.PERMISSION_GRANTED
        if (SaveUtil.getAudio()) {
            granted = pm.checkPermission(Manifest.permission.RECORD_AUDIO, packageName)
        }
        val externalFile: Int = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName)
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR is 0 only when both
        // checks pass: 0 or -1 gives -1, so the result is false.
        granted = granted or externalFile
        return granted == PackageManager.PERMISSION_GRANTED
    }


    /**
     * 请求权限
     */
    private fun requestPermissions() {
        // Asks for all four runtime permissions regardless of which are missing. A grant re-enters
        // executeCapturing so the action the user started continues; a denial does nothing.
        AndPermission.with(this)
            .runtime()
            .permission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
            )
            .onGranted {
                executeCapturing()
            }
            .onDenied { permissions ->
            }
            .start()

    }

    private fun cancelRecorder() {
        // Does nothing unless a recorder was created; otherwise tells the user why and tears the
        // recorder down.
        if (mRecorder == null) return
        toast(getString(R.string.permission_denied_screen_recorder_cancel))
        stopRecorder()
    }

    private fun startRecorder() {
        if (mRecorder == null) return
        mRecorder?.start()
        // Both receivers are registered on the application context only while recording, so
        // shake-stop and screen-off act only then; stopRecorder unregisters them.
        BaseApplication.mContext.registerReceiver(mStopActionReceiver, IntentFilter(ACTION_STOP))
        BaseApplication.mContext.registerReceiver(mLockScreenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    private fun stopRecorder() {
        // Can be called more than once: the recorder quit is skipped when it is null.
        mNotifications!!.clear()
        if (mRecorder != null) {
            mRecorder!!.quit()
        }
        mRecorder = null
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as on a second stop or a stop before startRecorder, so errors are swallowed.
        try {
            BaseApplication.mContext.unregisterReceiver(mStopActionReceiver)
            BaseApplication.mContext.unregisterReceiver(mLockScreenReceiver)
        } catch (ignored: Exception) {
        }
    }

    /**
     * 修改视图状态
     */
    private fun updateViewStatus() {
        // Switches the main button, its timer and the compact overlay between recording and idle
        // states; it needs view1_small, so it only works after initFunction1View.
        if (mRecorder != null) {

            // view1 录屏状态
            requireView().findViewById<TextView>(R.id.tvRecordStatus).text = "结束录制"
            val start: ImageView = requireView().findViewById(R.id.videoStart)
            start.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.homg_recording_no))

            //设置计时器
            requireView().findViewById<Chronometer>(R.id.chronometer).visibility = View.VISIBLE
            // The base is reset to now, so minutes here is always 0 and the format becomes
            // "00:%s", which reads like 00:05:07 after 5 min 7 s.
            requireView().findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime()
            val currentTime = SystemClock.elapsedRealtime()
            val minutes = (currentTime - requireView().findViewById<Chronometer>(R.id.chronometer).base) / 1000 / 60
            requireView().findViewById<Chronometer>(R.id.chronometer).format = "0$minutes:%s"
            requireView().findViewById<Chronometer>(R.id.chronometer).start()


            // view1_small状态
            //开始录制按钮
            view1_small.findViewById<ImageView>(R.id.startRecord_small).visibility = View.GONE
            view1_small.findViewById<ImageView>(R.id.videoSmall).visibility = View.GONE
            view1_small.findViewById<LinearLayout>(R.id.lv_time).visibility = View.VISIBLE
            view1_small.findViewById<ImageView>(R.id.endRecord_small).visibility = View.VISIBLE

            //设置计时器
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).base = SystemClock.elapsedRealtime()
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).format = "%s"
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).start()
        } else {
            requireView().findViewById<TextView>(R.id.tvRecordStatus).text = "开始录制"
            requireView().findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvRecordStatus).visibility = View.VISIBLE
            val start: ImageView = requireView().findViewById(R.id.videoStart)
            start.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.homg_recording))

            //设置计时器
            requireView().findViewById<Chronometer>(R.id.chronometer).format = "RECORD"
            requireView().findViewById<Chronometer>(R.id.chronometer).stop()


            // view1_small状态
            //开始录制按钮
            view1_small.findViewById<ImageView>(R.id.startRecord_small).visibility = View.VISIBLE
            view1_small.findViewById<ImageView>(R.id.endRecord_small).visibility = View.GONE
            view1_small.findViewById<ImageView>(R.id.videoSmall).visibility = View.VISIBLE
            view1_small.findViewById<LinearLayout>(R.id.lv_time).visibility = View.GONE

            //设置计时器
            view1_small.findViewById<Chronometer>(R.id.small_chronometer).stop()

        }
    }

    /**
     * 上传视频并提示结果
     */
    private fun viewResult(file: File) {
        // The JSON object is only logged; the upload call is given null in that position.
        val json = JSONObject()
        Logger.d("test", "上传视频 json:$json")

        // 上传文件
        OkHttpUtils.getInstance().uploadFile(ApiConfig.requestUploadVideo, null, file, object : OkHttpUtils.HttpCallBack {
            // A successful response is parsed into UploadVideoResponse and its result text shown
            // as a toast; errors are only logged.
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "上传视频 data:$data")
                val response: UploadVideoResponse = Gson().fromJson(data.toString(), UploadVideoResponse::class.java)
                toast(response.result)
            }

            override fun onError(meg: String) {
                Logger.d("test", "上传视频 meg:$meg")
            }
        })
    }

    private val mStopActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Stops only on ACTION_STOP; the context passed in is the one used for the upload.
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("test", "接受广播，停止录制")
            if (ACTION_STOP == intent.action) {
                stopRecordingAndOpenFile(context)
            }
        }
    }

    private fun stopRecordingAndOpenFile(context: Context) {

        Log.d(TAG, "stopRecordingAndOpenFile: ++++++++++++++++++++1")
        // Returns quietly when nothing is recording, so repeated stop signals are harmless.
        if (mRecorder == null) return
        toast("停止录制")
        // The saved path must be read before stopRecorder sets mRecorder to null.
        val file = File(mRecorder?.savedPath)
        stopRecorder()
        // A stop from the notification, a shake or the screen going off shows the idle state too.
        updateViewStatus()
        // The upload runs with an empty VM policy, so no StrictMode VM checks apply during the
        // call; the previous policy is restored in finally even if the upload throws.
        val oldPolicy = StrictMode.getVmPolicy()
        try {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())


            // 上传视频
            UploadService.upload(context, file)

        } finally {
            // 把设置重置
            StrictMode.setVmPolicy(oldPolicy)
        }

    }

    private val mLockScreenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only registered during a recording; a screen-off stops and uploads it unless the
        // keep-recording-when-locked setting is on.
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("test", "接受广播，锁屏1")
            if (Intent.ACTION_SCREEN_OFF == intent.action) {
                // 如果设置了锁屏继续录屏
                Log.d("test", "接受广播，锁屏2")
                if (!SaveUtil.getLockContinue()) {
                    stopRecordingAndOpenFile(context)
                }
            }
        }
    }

    private val mProjectionCallback: MediaProjection.Callback = object : MediaProjection.Callback() {
        // Runs when the recording projection is stopped, tearing down the recorder through the
        // same stopRecorder path without uploading.
        override fun onStop() {
            // The recorder is stopped only if one is running.
            if (mRecorder != null) {
                stopRecorder()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles both consent results: a recording consent is stored for reuse and starts
        // capture, a screenshot consent is used once. A cancelled dialog gives null data, so the
        // projection is null and the method returns.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {

            val mediaProjection = data?.let { mMediaProjectionManager!!.getMediaProjection(resultCode, it) }
            if (mediaProjection == null) {
                Log.e("@@", "media projection is null")
                return
            }
            mMediaProjection = mediaProjection
            // Registering the stop callback lets a projection ended elsewhere also stop this
            // fragment's recorder.
            mMediaProjection?.registerCallback(mProjectionCallback, Handler())
            // The same delay rule as in executeCapturing, so a first recording started right after
            // consent also honours the countdown.
            if (SaveUtil.getDelayTime() == 0) {
                startCapturing(mMediaProjection)
            } else {
                CountDownAnimUtil.clickAnimal()
                showFunction4(true)
            }
        }

        //回调结果
        if (requestCode == EVENT_SCREENSHOT) {
            val mediaProjection = data?.let { mMediaProjectionManager!!.getMediaProjection(resultCode, it) }
            if (mediaProjection == null) {
                Log.e("@@", "media projection is null")
                return
            }
            // The screenshot's projection is its own: screenShotsResult stops it, so it neither
            // replaces the recording's projection nor carries its callback, which would stop the
            // recorder. The countdown delay is for recordings only.
            mediaProjection.registerCallback(object : MediaProjection.Callback() {}, Handler())
            screenShotsResult(mediaProjection)
        }


    }

    /**
     * Stops the recorder before releasing the display and projection, and unregisters the
     * projection callback before stopping it, so the callback does not run again on a destroyed
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopRecorder()
        if (mVirtualDisplay != null) {
            // The surface is detached before release so the display no longer draws into the
            // encoder's surface.
            mVirtualDisplay?.setSurface(null)
            mVirtualDisplay?.release()
            mVirtualDisplay = null
        }
        if (mMediaProjection != null) {
            mMediaProjection!!.unregisterCallback(mProjectionCallback)
            mMediaProjection?.stop()
            mMediaProjection = null
        }
        // Frees the preview camera so other apps can open it.
        camera?.release()
        camera = null
    }

    /**
     * 显示比例设置
     *
     * param activity
     * param cameraId
     * param camera
     */
    fun setCameraDisplayOrientation(activity: Activity?, cameraId: Int, camera: Camera?) {
        // Turns the display rotation into degrees and combines it with the sensor mounting angle;
        // front cameras are also mirrored. Example: front sensor at 270 with the display at 90
        // gives (270 + 90) % 360 = 0, then (360 − 0) % 360 = 0; a back sensor at 90 with the
        // display at 0 gives (90 − 0 + 360) % 360 = 90.
        if (activity == null || camera == null) return
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = activity.windowManager.defaultDisplay
            .rotation
        // Stays 0 if the display reports a rotation outside the four constants.
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
    }
    companion object {
        /**
         * Factory with no arguments; the fragment reads all its settings from SaveUtil.
         */
        fun newInstance(): Home1Fragment {
            return Home1Fragment()
        }
    }
}
