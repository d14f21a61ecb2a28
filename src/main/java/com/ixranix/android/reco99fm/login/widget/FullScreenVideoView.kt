/*
 * Video view that reads a video's width and height from its metadata when a URI is set. It then
 * sizes itself in onMeasure so the video fills the offered area on both axes at the video's aspect
 * ratio. If either dimension is unknown, it falls back to normal VideoView measuring. Each
 * constructor stops it from requesting audio focus on Android O and later.
 */
package com.ixranix.android.reco99fm.login.widget

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.widget.VideoView

open class FullScreenVideoView : VideoView {

    private var mVideoWidth = 0
    private var mVideoHeight = 0

    /**
     * Each constructor repeats the same API 26+ call because setAudioFocusRequest does not exist
     * on older versions.
     */
    constructor(context: Context) : super(context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }
    }

    /**
     * Reads the video's width and height from its metadata before opening it.
     *
     * @param uri Uri of the video asset to open
     */
    override fun setVideoURI(uri: Uri) {
        Log.i("@@@", "setVideoUri")
        val mmr = MediaMetadataRetriever()// 实例化视频帧获取类
        // Opens the source a second time just to read metadata, before the player itself opens it.
        mmr.setDataSource(context, uri)// 传入资源地址

        // 读取视频宽高，缺失时为0
        var widthText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        // A missing width or height becomes 0, which makes onMeasure use default VideoView sizing.
        if (widthText == null) {
            widthText = "0"
        }
        var heightText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        if (heightText == null) {
            heightText = "0"
        }
        mVideoWidth = widthText.toInt()
        mVideoHeight = heightText.toInt()
        Log.i("@@@", "width:$mVideoWidth,hight:$mVideoHeight")

        // The dimensions are stored before the player opens the URI, so the next measure pass
        // already sees them.
        super.setVideoURI(uri)

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (mVideoHeight == 0 || mVideoWidth == 0) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Only the spec sizes are used; the measure modes are ignored.
            var width = MeasureSpec.getSize(widthMeasureSpec)
            var height = MeasureSpec.getSize(heightMeasureSpec)
            val heightScale = mVideoHeight.toFloat() / mVideoWidth

            // 根据高度调整视频尺寸
            val w = (height / heightScale).toInt()

            // If filling the height leaves the width short, height is scaled from the width.
            // Otherwise width grows to w, giving 3413x1920, which overflows horizontally.
            if (w < width) {
                height = (width * heightScale).toInt()
            } else {
                width = w
            }

            // 最终设置视频的大小
            setMeasuredDimension(width, height)
        }
    }

}
