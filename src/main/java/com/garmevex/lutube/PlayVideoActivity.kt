/*
 * Plays one video, with a MediaController attached for playback controls; all setup happens in
 * initView.
 */
package com.garmevex.lutube

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import com.garmevex.lutube.base.BaseActivity

/** Plays the video at intent extra "url". */
class PlayVideoActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_play_video

    override fun initData() {}

    override fun initView() {
        val videoView = findViewById<VideoView>(R.id.videoView)
        videoView.setMediaController(MediaController(this))
        // Without the extra no URI is set, so the start below has nothing to play.
        intent.getStringExtra("url")?.let { videoView.setVideoURI(Uri.parse(it)) }
        videoView.start()
    }

    override fun start() {}
}
