package com.zalrafen.moveo_dls.widgets.header

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.util.Xml
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import com.zalrafen.moveo_dls.R

/**
 * Custom header view with a main part (icon or title), a subtitle, left and right icon
 * buttons and a bottom border line.<br/>
 * The [Barrier] below the inner views is built from the attributes in the external
 * xml resource header_barrier.<br/>
 * From API 28 the platform elevation shadow is used, tinted with the shadow color,
 * while on older versions the shadow is drawn with a layered drawable.<br/>
 */

class Header : ConstraintLayout {

    /** tags for each component supported by the [Header] */
    val ICON = 0
    val TEXT = 1
    val NOT_CHOOSE = -1

    /** max channel value, used to scale the shadow alpha */
    val MAX_COLOR_NUMBER = 255

    /** TextViews of the [Header] */
    private var mTitle: AppCompatTextView? = null
    private var mSubtitle: AppCompatTextView? = null

    /** ImageViews of the [Header] */
    private var mMainIcon: AppCompatImageView? = null
    private var mLeftIcon: AppCompatImageButton? = null
    private var mRightIcon: AppCompatImageButton? = null

    /** reference of the view drawn as a colored bottom line */
    private var mBorder: View? = null

    /**
     * reference of the [Barrier] below the inner views, used as the bottom anchor of the
     * icons and the subtitle and as the top anchor of the border
     */
    private var barrier: Barrier? = null

    /**
     * get reference to the [mLeftIcon] clickable [AppCompatImageButton]
     * @excludeFromDocumentation
     * @return mLeftIcon
     */
    val leftIcon: AppCompatImageButton?
        get() = mLeftIcon

    /**
     * get reference to the [mRightIcon] clickable [AppCompatImageButton]
     * @excludeFromDocumentation
     * @return mRightIcon
     */
    val rightIcon: AppCompatImageButton?
        get() = mRightIcon

    /** public constructor used in xml resource files */
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    /** public constructor used from code */
    constructor(context: Context) : this(context, null, 0)

    /**
     * default constructor of the [Header].
     * Methods which applies all the components and settings to the [Header] are
     * being invoked and executed at initiation cycle.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Order matters: the barrier must exist before applyLayoutParams and connectConstraintSets
        // read barrier!!.id, and the views must be children before ConstraintSet.clone(this) can
        // see them.
        buildViews()
        applyLayoutParams()
        // The constraints set here are cloned again by initHeaderMainPart, so the subtitle link
        // added there for an icon main part replaces the link to the title made here.
        connectConstraintSets()
        initInnerViews(attrs)
        removeParentsPadding()
    }

    private fun removeParentsPadding() {
    }

    /**
     * This method handles the response/application of the attributes on the inner views of the
     * [Header].
     */
    private fun initInnerViews(attrs: AttributeSet?) {
        val typed = context.theme.obtainStyledAttributes(
            attrs, R.styleable.Header,
            0, 0
        )
        try {
            initHeaderMainPart(typed)
            // A missing subTitleSize gives size 0, so the subtitle text stays invisible until
            // setSubtitleSize is called.
            mSubtitle!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, typed.getDimensionPixelSize(R.styleable.Header_subTitleSize, 0).toFloat())
            mSubtitle!!.setTextColor(typed.getColor(R.styleable.Header_subTitleColor, Color.BLACK))

            if (!isInEditMode) {
                // -1 marks a missing font so the default typeface is kept.
                val headerFontId = typed.getResourceId(R.styleable.Header_subTitleFont, -1)
                if (headerFontId != -1) {
                    mSubtitle!!.typeface = ResourcesCompat.getFont(context, headerFontId)
                }
            }

            mSubtitle?.let {
                mSubtitle!!.text = typed.getString(R.styleable.Header_subTitleText)
            }
            mRightIcon?.let {
                mRightIcon!!.setImageResource(typed.getResourceId(R.styleable.Header_rightIconDrawable, 0))
            }
            mRightIcon?.let {
                mRightIcon!!.setPadding(
                    0,
                    0,
                    typed.getDimensionPixelOffset(R.styleable.Header_paddingRight, 0),
                    0)
            }
            mLeftIcon?.let {
                mLeftIcon!!.setImageResource(typed.getResourceId(R.styleable.Header_leftIconDrawable, 0))
            }
            mLeftIcon?.let {
                mLeftIcon!!.setPadding(
                    typed.getDimensionPixelOffset(R.styleable.Header_paddingLeft, 0),
                    0, 0, 0
                )
            }

            initHeaderBottom(typed)
        } finally {
            // The TypedArray is recycled even when initHeaderMainPart throws for a missing
            // mainPart.
            typed.recycle()
        }
    }

    /**
     * This method handles the response/application of the attributes on the bottom section of
     * the header.
     * A colored line is used as the border.
     * From API 28 the elevation shadow is used with the shadow color, on older versions the
     * shadow is drawn with a layered drawable.
     */
    private fun initHeaderBottom(typed: TypedArray) {
        // The border was added through addView, so its params are the ConstraintLayout
        // LayoutParams and the cast holds.
        val params = mBorder?.layoutParams as LayoutParams

        val borderHeight = typed.getDimension(R.styleable.Header_borderHeight, 0f).toInt()
        params.width = LayoutParams.MATCH_PARENT
        // With no borderHeight, or a value that truncates to 0, the border gets zero height and no
        // color, so the barrier is the bottom edge of the content.
        if (borderHeight != 0) {
            params.height = borderHeight
            val borderColor = typed.getColor(R.styleable.Header_borderColor, Color.BLACK)
            mBorder?.let { mBorder!!.setBackgroundColor(borderColor) }
        } else {
            params.height = 0
        }

        val shadowHeight = typed.getDimension(R.styleable.Header_shadowHeight, 0f)

        if (shadowHeight != 0f) {
            var shadowColor = typed.getColor(R.styleable.Header_shadowColor, Color.BLACK)
            // The fraction is scaled by 255 for both base and pbase, so 0.5 or 50% gives 127 after
            // toInt, and a missing attribute gives 255, a fully opaque shadow.
            val shadowAlpha = typed.getFraction(
                R.styleable.Header_shadowAlpha,
                MAX_COLOR_NUMBER, MAX_COLOR_NUMBER,
                MAX_COLOR_NUMBER.toFloat()
            ).toInt()
            // Any alpha already in the shadow color is replaced, so only shadowAlpha decides the
            // shadow's opacity.
            shadowColor = ColorUtils.setAlphaComponent(shadowColor, shadowAlpha)

            // outlineSpotShadowColor exists only from API 28, so the color can't reach the
            // platform shadow on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The header's elevation is set to the raw shadowHeight dimension in pixels.
                elevation = shadowHeight
                outlineSpotShadowColor = shadowColor
            } else {
                // Simulate the shadow with a ShapeDrawable layered under the background
                val radius = floatArrayOf(12f, 12f, 12f, 12f, 12f, 12f, 12f, 12f)
                val shape = RoundRectShape(radius, null, null)

                val shapeDrawable = ShapeDrawable(shape)
                // Every stop has the same color, so the gradient paints one flat shadow color over
                // the whole height.
                shapeDrawable.shaderFactory = object : ShapeDrawable.ShaderFactory() {
                    override fun resize(width: Int, height: Int): Shader {
                        return LinearGradient(
                            0f,
                            0f,
                            0f,
                            height.toFloat(),
                            intArrayOf(
                                shadowColor,
                                shadowColor,
                                shadowColor,
                                shadowColor
                            ),
                            floatArrayOf(
                                0f, 0.5f, 0.5f, 1f
                            ),
                            Shader.TileMode.REPEAT
                        )
                    }
                }

                // The shadow sits at index 0 under the current background, which is read once
                // here (a transparent layer when there is none); a background set later replaces
                // the whole layered drawable and the shadow with it.
                val layers = arrayOf(shapeDrawable, background ?: ColorDrawable(Color.TRANSPARENT))
                val layerDrawable = LayerDrawable(layers)
                // The shadow starts 5 px from the top and the background stops 5 px above the
                // bottom, so a 5 px strip of shadow shows under the background whatever
                // shadowHeight is.
                layerDrawable.setLayerInset(0, 0, 5, 0, 0)
                layerDrawable.setLayerInset(1, 0, 0, 0, 5)
                background = layerDrawable
            }
        }
    }

    /**
     * This method handles the response/application of the attributes on the main section of
     * the header.
     * It makes constraint of the main component, either text or icon, with the subtitle.
     */

    private fun initHeaderMainPart(typed: TypedArray) {
        // mainPart is required; without it, building the header fails while inflating.
        if (!typed.hasValue(R.styleable.Header_mainPart)) {
            throw MoveoHeaderException("User must use attribute mainPart for the Acme Header (icon/text)")
        }
        // Only ICON and TEXT are handled; any other value leaves both the main icon and the title
        // empty.
        val code = typed.getInteger(R.styleable.Header_mainPart, NOT_CHOOSE)

        val set = ConstraintSet()
        set.clone(this)
        when (code) {
            ICON -> {
                val mainIcon = typed.getResourceId(R.styleable.Header_mainIconDrawable, 0)

                // With no mainIconDrawable the icon stays empty and the subtitle keeps the links
                // made in connectConstraintSets.
                if (mainIcon != 0) {
                    mMainIcon?.let { mMainIcon!!.setImageResource(mainIcon) }
                    mSubtitle?.let {
                        mMainIcon?.let {
                            set.connect(
                                mSubtitle!!.id, ConstraintSet.TOP, mMainIcon!!.id,
                                ConstraintSet.BOTTOM, 0
                            )
                        }
                    }
                }
            }
            TEXT -> {
                mTitle!!.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    typed.getDimensionPixelSize(R.styleable.Header_titleSize, 0).toFloat()
                )
                mTitle!!.setTextColor(typed.getColor(R.styleable.Header_titleColor, Color.BLACK))

                val headerFontId = typed.getResourceId(R.styleable.Header_titleFont, -1)

                // Fonts aren't loaded in the layout editor preview, where a font resource can fail
                // to load.
                if (!isInEditMode && headerFontId != -1) {
                    mTitle!!.typeface = ResourcesCompat.getFont(context, headerFontId)
                }

                mTitle?.let { mTitle!!.text = typed.getString(R.styleable.Header_titleText) }
            }
        }
        // The cloned set is applied back to the layout, so the subtitle link for the icon case
        // takes effect.
        set.applyTo(this)
    }

    /**
     * This method handles the response/application of the components on the [ConstraintLayout] for
     * the [Header] component.
     */
    private fun connectConstraintSets() {
        val set = ConstraintSet()
        set.clone(this)

        mMainIcon?.let {
            set.connect(
                mMainIcon!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT, 0
            )
            set.connect(
                mMainIcon!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT, 0
            )
            set.connect(
                mMainIcon!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0
            )
        }

        mLeftIcon
                ?.let {
                    set.connect(
                        mLeftIcon!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT, 0
                    )
                    set.connect(
                        mLeftIcon!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP, 0
                    )
                    // The side icons hang from the barrier's top, so they stretch down to the
                    // lowest of the inner views.
                    set.connect(
                        mLeftIcon!!.id,
                        ConstraintSet.BOTTOM, barrier!!.id, ConstraintSet.TOP
                    )
                }

        mRightIcon
                ?.let {
                    set.connect(
                        mRightIcon!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT, 0
                    )
                    set.connect(
                        mRightIcon!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP, 0
                    )
                    set.connect(
                        mRightIcon!!.id, ConstraintSet.BOTTOM,
                        barrier!!.id, ConstraintSet.TOP
                    )
                }

        mTitle
                ?.let {
                    set.connect(
                        mTitle!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT, 0
                    )
                    set.connect(
                        mTitle!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT, 0
                    )
                    set.connect(
                        mTitle!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP, 0
                    )
                    mSubtitle?.let {
                        // The title and subtitle are linked both ways, which forms a vertical
                        // chain between the parent top and the barrier.
                        set.connect(
                            mTitle!!.id, ConstraintSet.BOTTOM, mSubtitle!!.id,
                            ConstraintSet.TOP, 0
                        )
                    }
                }

        mSubtitle
                ?.let {
                    set.connect(
                        mSubtitle!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT, 0
                    )
                    set.connect(
                        mSubtitle!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT, 0
                    )
                    mTitle?.let {
                        set.connect(
                            mSubtitle!!.id, ConstraintSet.TOP, mTitle!!.id,
                            ConstraintSet.BOTTOM, 0
                        )
                    }
                    set.connect(
                        mSubtitle!!.id, ConstraintSet.BOTTOM,
                        barrier!!.id, ConstraintSet.TOP, 0
                    )
                }

        mBorder
                ?.let {
                    // The border sits between the barrier and the parent bottom, so it is always
                    // the lowest view.
                    set.connect(
                        mBorder!!.id, ConstraintSet.TOP,
                        barrier!!.id, ConstraintSet.BOTTOM, 0
                    )

                    set.connect(
                        mBorder!!.id, ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0
                    )
                }
        set.applyTo(this)
    }

    /**
     * Method which handles the layout params of the [Header] inner views.
     * It binds views to top,bottom,left,right sides of the header for accurate positioning.
     */
    private fun applyLayoutParams() {
        var params = mRightIcon?.layoutParams as LayoutParams
        // id is the header's own id, so these constraints point at this parent.
        params.rightToRight = id
        params.topToTop = id
        params.bottomToTop = barrier!!.id

        params = mLeftIcon?.layoutParams as LayoutParams
        params.leftToLeft = id
        params.topToTop = id
        params.bottomToTop = barrier!!.id
    }

    /**
     * Method which initialize all the components of the [Header] and sets ids to be used by the
     * barrier.
     */
    private fun buildViews() {
        // The barrier takes its direction and other settings from the header_barrier xml, because
        // they are given as attributes at construction.
        barrier = Barrier(context, buildBarrierAttribute())
        barrier?.id = generateViewId()
        mMainIcon = AppCompatImageView(context)
        mMainIcon?.id = generateViewId()
        mLeftIcon = AppCompatImageButton(context)
        mLeftIcon?.id = generateViewId()
        mLeftIcon?.background = null
        mRightIcon = AppCompatImageButton(context)
        mRightIcon?.background = null
        mRightIcon?.id = generateViewId()
        mTitle = AppCompatTextView(context)
        mTitle?.id = generateViewId()
        mSubtitle = AppCompatTextView(context)
        mSubtitle?.id = generateViewId()
        mBorder = View(context)
        mBorder?.id = generateViewId()

        if (barrier != null)
            // The barrier can only follow views with ids, so every id is generated above before
            // this call.
            barrier!!.setReferencedIds(
                intArrayOf(mMainIcon!!.id, mLeftIcon!!.id, mRightIcon!!.id, mTitle!!.id, mSubtitle!!.id)
            )

        addView(mMainIcon)
        addView(mLeftIcon)
        addView(mRightIcon)
        addView(mTitle)
        addView(mSubtitle)
        // The border is left out of the referenced ids, because it is placed below the barrier.
        addView(barrier)
        addView(mBorder)
    }

    /**
     * This method will read the attributes for the [Barrier] provided in the external xml
     * resource header_barrier and convert them to [AttributeSet].<br/>
     * @excludeFromDocumentation
     * @return [AttributeSet] : attrs required for the [Barrier]
     */
    private fun buildBarrierAttribute(): AttributeSet {
        val xrp = resources.getXml(R.xml.header_barrier)
        try {
            // The first next() moves past the document start and nextTag() moves to the root
            // element, so the returned AttributeSet reads that element's attributes.
            xrp.next()
            xrp.nextTag()
        } catch (e: Exception) {
            e.printStackTrace()
            // The parser is closed only on failure; on success it is handed on as the
            // AttributeSet.
            xrp.close()
            throw MoveoHeaderException("Problem in header barrier " + e.message)
        }

        return Xml.asAttributeSet(xrp)
    }

    /* Here follows accessible methods from outside of the library */

    /**
     * Set the Drawable of the left icon
     */
    fun setLeftIconDrawable(drawable: Drawable) {
        mLeftIcon!!.setImageDrawable(drawable)
    }

    /**
     * Setup the padding of the left [AppCompatImageButton]
     */
    fun setLeftIconPadding(left: Int, top: Int, right: Int, bottom: Int) {
        mLeftIcon!!.setPadding(left, top, right, bottom)
    }

    /**
     * Setup the OnClick Listener to the left [AppCompatImageButton]
     */
    fun setLeftIconClickListener(listener: View.OnClickListener) {
        mLeftIcon!!.setOnClickListener(listener)
    }

    /**
     * Set the Drawable of the right icon
     */
    fun setRightIconDrawable(drawable: Drawable) {
        mRightIcon!!.setImageDrawable(drawable)
    }

    /**
     * Setup the padding of the right [AppCompatImageButton]
     */
    fun setRightIconPadding(left: Int, top: Int, right: Int, bottom: Int) {
        mRightIcon!!.setPadding(left, top, right, bottom)
    }

    /**
     * Setup the OnClick Listener to the right [AppCompatImageButton]
     */
    fun setRightIconClickListener(listener: View.OnClickListener) {
        mRightIcon!!.setOnClickListener(listener)
    }

    /**
     * Set the Drawable of the mainIcon
     */
    fun setMainIconDrawable(drawable: Drawable) {
        mMainIcon!!.setImageDrawable(drawable)
    }

    /**
     * Setup the OnClick Listener to the main icon
     */
    fun setMainIconClickListener(listener: View.OnClickListener) {
        mMainIcon!!.setOnClickListener(listener)
    }

    /**
     * Set a String for the title of the [Header]
     */
    fun setTitleText(text: String) {
        mTitle!!.text = text
    }

    /**
     * Set a color for the title font color
     */
    fun setTitleColor(@ColorInt color: Int) {
        mTitle!!.setTextColor(color)
    }

    /**
     * Set the font size for the title in dp.
     */
    fun setTitleSize(size: Int) {
        val metrics = context.resources.displayMetrics
        // The size is given in dp and turned into px, so 16 on a density 2.0 screen gives 32 px.
        mTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * metrics.density)
    }

    /**
     * Set a String for the subtitle of the [Header]
     */
    fun setSubtitleText(text: String) {
        mSubtitle!!.text = text
    }

    /**
     * Set a color for the subtitle font color
     */
    fun setSubtitleColor(@ColorInt color: Int) {
        mSubtitle!!.setTextColor(color)
    }

    /**
     * Set the font size for the subtitle in dp.
     */
    fun setSubtitleSize(size: Int) {
        val metrics = context.resources.displayMetrics
        mSubtitle!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * metrics.density)
    }

    /**
     * Set the height (in dp) of the border line
     */
    fun setBorderHeight(height: Int) {
        val metrics = context.resources.displayMetrics
        val params = mBorder!!.layoutParams
        // The value is truncated toward zero, so 1 dp at density 0.75 gives 0 px and hides the
        // border.
        params.height = (height * metrics.density).toInt()
        mBorder!!.layoutParams = params
    }

    /**
     * Set the color of the border
     */
    fun setBorderColor(@ColorInt color: Int) {
        mBorder!!.setBackgroundColor(color)
    }

    /**
     * Remove the elevation of the header
     */
    fun removeShadow() {
        // This clears only the elevation; the layered shadow drawn below API 28 stays in the
        // background.
        this.elevation = 0f
    }

    /**
     * Set the height of the shadow
     */
    fun setShadowHeight(height: Float) {
        // Below API 28 this elevation doesn't get the shadow color set from the attributes.
        this.elevation = height
    }
}
