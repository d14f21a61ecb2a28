/*
 * Header bar that inflates its layout, shows a free or pro logo from the user's account state, and
 * makes one right-side button visible as chosen by the rightAction attribute. Both constructors
 * end in init, which subclasses override to swap the layout and view ids. Button clicks are Rx
 * subscriptions that call the gear callback or the shared back/close callback. These subscriptions
 * are held in mCompositeDisposable until onDestroy clears them.
 */
package com.ixranix.android.reco99fm.general.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.disposables.CompositeDisposable

open class HeaderView : RelativeLayout, LifecycleObserver {

    protected lateinit var mUserRepository: UserRepository
    protected var clickOnGear: (() -> Unit)? = null
    protected var clickOnCloseOrBack: (() -> Unit)? = null
    /**
     * Stays -1 with the one-argument constructor, so no button is made visible; read from XML, it
     * holds a RightAction ordinal.
     */
    protected var mRightAction = -1
    protected lateinit var mCompositeDisposable: CompositeDisposable

    //Views
    protected lateinit var mEcoMusicLogo: ImageView
    protected lateinit var mGear: ImageButton
    protected lateinit var mBack: ImageButton
    protected lateinit var mClose: ImageButton

    enum class RightAction {
        GEAR, BACK, CANCEL
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.HeaderView, 0, 0)
        try {
            // A missing attribute gives 0, which is GEAR's ordinal, so headers declared in XML
            // show the gear by default; recycle runs even if reading throws.
            mRightAction = typedArray.getInteger(R.styleable.HeaderView_rightAction, 0)
        } finally {
            typedArray.recycle()
        }

        init()
    }

    @CallSuper
    protected open fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_header, this, true)

        mUserRepository = UserRepository()
        mCompositeDisposable = CompositeDisposable()

        // Must run before chooseLogo, initClicks and initVisibilities, which all use the lateinit
        // view fields.
        findView()

        // Elvis binds tighter than ||, so this reads as (isFreeUser() ?: true) || isAnonymous():
        // an unknown plan counts as free, and the pro logo shows only for a known non-free,
        // non-anonymous user.
        val isFree = mUserRepository.isFreeUser() ?: true || mUserRepository.isAnonymous()

        chooseLogo(isFree)
        initClicks()
        initVisibilities(mRightAction)
    }

    @CallSuper
    protected open fun findView() {
        mEcoMusicLogo = findViewById(R.id.iv_eco_music_logo)
        mGear = findViewById(R.id.ivbtn_gear)
        mBack = findViewById(R.id.ivbtn_back)
        mClose = findViewById(R.id.ivbtn_cancel)
    }

    /**
     * Only sets one button to VISIBLE and never hides any, so the others keep their layout
     * visibility; a value such as -1 changes nothing.
     */
    protected fun initVisibilities(rightAction: Int) {
        when {
            rightAction == RightAction.GEAR.ordinal -> {
                mGear.visibility = View.VISIBLE
            }
            rightAction == RightAction.BACK.ordinal -> {
                mBack.visibility = View.VISIBLE
            }
            rightAction == RightAction.CANCEL.ordinal -> {
                mClose.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The callback is read at click time, so it may be set after init; back and close share one
     * callback.
     */
    fun setGearClickListener(function: () -> Unit) {
        clickOnGear = function
    }

    fun setBackOrCloseClickListener(function: () -> Unit) {
        clickOnCloseOrBack = function
    }

    @CallSuper
    protected open fun initClicks() {
        val ecoLogoClickDisposable = RxView.clicks(mEcoMusicLogo)
            .subscribe {

            }

        val backClickDisposable = RxView.clicks(mBack)
            .subscribe {
                clickOnCloseOrBack?.invoke()
            }

        val closeClickDisposable = RxView.clicks(mClose)
            .subscribe {
                clickOnCloseOrBack?.invoke()
            }

        val gearClickDisposable = RxView.clicks(mGear)
            .subscribe {
                clickOnGear?.invoke()
            }

        mCompositeDisposable.addAll(
            gearClickDisposable,
            ecoLogoClickDisposable,
            backClickDisposable,
            closeClickDisposable
        )
    }

    protected fun chooseLogo(freeUser: Boolean) {
        val logo = if (freeUser) R.drawable.eco_music_free_logo else R.drawable.eco_music_pro_logo
        mEcoMusicLogo.setImageResource(logo)
    }

    /**
     * Runs only when this view is registered as an observer of a Lifecycle; clear disposes the
     * click subscriptions but leaves the container usable.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        mCompositeDisposable.clear()
    }

}
