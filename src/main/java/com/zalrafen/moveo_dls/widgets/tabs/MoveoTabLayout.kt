package com.zalrafen.moveo_dls.widgets.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils

import com.google.android.material.tabs.TabLayout
import com.zalrafen.moveo_dls.R

/**
 * Moveo extension of the tab layout component
 * @property mPaint [Paint] object to draw the border
 * @property borderHeight height of the border
 * @property borderPosition top or bottom
 * @property borderColor color of the border
 * @property shadowHeight elevation used for the shadow
 * @property shadowColor color of the shadow
 * @property fontId font resource for the tab texts, -1 if none
 * @property textSize text size of the tabs in pixels, 0 if not set
 */

class MoveoTabLayout(context: Context, attrs: AttributeSet) :
    TabLayout(context, attrs) {

    private val mPaint = Paint()
    private var borderHeight = 0f
    private var borderPosition = 0
    private var borderColor = 0
    private var shadowHeight = 0f
    private var shadowColor = 0

    /**
     * -1 means no font attribute was given.
     */
    private val fontId: Int
    /**
     * Zero means no size attribute was given.
     */
    private val textSize: Float

    /**
     * Callback for the selected tab position.
     */
    interface PagerListener {
        fun onTabSelected(position: Int)
    }

    companion object {

        /**
         * Values matched against the tabBorderPosition attribute; BOTTOM is the default.
         */
        private const val TOP = 0
        private const val BOTTOM = 1

        /**
         * Full alpha; a tabShadowAlpha fraction of 50% gives 127 after truncation, 100% gives 255.
         */
        private const val MAX_COLOR_NUMBER = 255
    }

    /**
     * Turns off all caps on every tab label and applies fontId and textSize when they are set.
     */
    private fun changeTabsFont(context: Context) {
        // The first child of the tab layout is taken as the strip holding one ViewGroup per tab;
        // each tab's TextView children get the font and size.
        val vg = getChildAt(0) as ViewGroup

        for (j in 0 until vg.childCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            for (i in 0 until vgTab.childCount) {
                val tabChild = vgTab.getChildAt(i)
                if (tabChild is TextView) {
                    tabChild.isAllCaps = false
                    if (fontId != -1) {
                        try {
                            // Font loading failures are only logged, so the tab keeps its current
                            // typeface.
                            tabChild.typeface = ResourcesCompat.getFont(context, fontId)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A zero size means the attribute was not set, so the size from the tab layout
                    // style is kept.
                    if (textSize != 0f) {
                        tabChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    }
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs after every layout pass, so tabs added later also get the font and size; the work
        // repeats on each layout.
        changeTabsFont(context)
    }

    override fun onDraw(canvas: Canvas) {
        // With no border height, nothing is drawn and the position and color fields keep their
        // zero values.
        if (borderHeight != 0f) {
            mPaint.reset()

            mPaint.color = borderColor
            mPaint.strokeWidth = borderHeight
            mPaint.style = Paint.Style.STROKE
            // Positions other than TOP or BOTTOM draw no border.
            if (borderPosition == BOTTOM) {
                // The line is centered on the bottom edge, so only the upper half of the stroke
                // falls inside the view.
                canvas.drawLine(0.0f, this.height.toFloat(), this.width.toFloat(),
                    this.height.toFloat(), mPaint)
            } else if (borderPosition == TOP) {
                canvas.drawLine(0.0f, 0.0f, this.width.toFloat(), 0.0f, mPaint)
            }
        }
    }

    /**
     * fontId and textSize are vals, so they are assigned exactly once, in this block.
     */
    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.MoveoTabLayout, 0, 0)
            .apply {
                try {

                    // Reading the borderline attributes

                    // borderHeight
                    borderHeight = getDimension(R.styleable.MoveoTabLayout_tabBorderHeight, 0f)

                    // getting the rest of attributes if the border height is different from 0
                    if (borderHeight != 0f) {
                        // Reading the border attributes
                        borderPosition =
                            getInteger(R.styleable.MoveoTabLayout_tabBorderPosition, BOTTOM)
                        // borderColor. Black by default
                        borderColor = getColor(R.styleable.MoveoTabLayout_tabBorderColor, Color.BLACK)
                    }

                    // Reading the shadow attributes

                    // shadowHeight
                    shadowHeight = getDimension(R.styleable.MoveoTabLayout_tabShadowHeight, 0f)
                    // getting the rest of attributes if the shadow height is different from 0
                    if (shadowHeight != 0f) {
                        // shadowColor. Special case with alpha
                        // reading the color. Black by default
                        val color = getColor(R.styleable.MoveoTabLayout_tabShadowColor, Color.BLACK)
                        // reading the shadow alpha. 255 by default
                        val alpha = getFraction(
                            R.styleable.MoveoTabLayout_tabShadowAlpha, MAX_COLOR_NUMBER,
                            MAX_COLOR_NUMBER, MAX_COLOR_NUMBER.toFloat()
                        ).toInt()
                        // Setting new color resulting from original color with a given alpha
                        shadowColor = ColorUtils.setAlphaComponent(color, alpha)

                        // Shadow settings need SDK 28 or above
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // getting custom height
                            elevation = shadowHeight
                            // Set custom shadowColor
                            outlineSpotShadowColor = shadowColor
                        }
                    }

                    // Reading the font and text size attributes
                    // the default value is -1 if fontId not found.
                    fontId = getResourceId(R.styleable.MoveoTabLayout_tabFont, -1)
                    // text size in pixels
                    textSize = getDimensionPixelSize(R.styleable.MoveoTabLayout_tabTextSize, 0)
                        .toFloat()

                } finally {
                    // Recycling in finally returns the TypedArray to its pool even if reading an
                    // attribute throws; it must not be read after this.
                    recycle()
                }
            }
    }
}
