/*
 * Lighter header variant that reuses HeaderView's logic with its own layout and view ids, and
 * wires only the close button.
 */
package com.ixranix.android.reco99fm.general.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.CallSuper
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.disposables.CompositeDisposable

open class LiteHeaderView : HeaderView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @CallSuper
    override fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_header_lite, this, true)
        findView()

        // isInEditMode is true in the layout editor preview, where the repository, the logo choice
        // and the click subscriptions are skipped; the views and their visibility are still set.
        if (!isInEditMode) {
            mUserRepository = UserRepository()
            mCompositeDisposable = CompositeDisposable()

            val isFree = mUserRepository.isFreeUser() ?: true || mUserRepository.isAnonymous()

            chooseLogo(isFree)
            initClicks()
        }
        initVisibilities(mRightAction)
    }

    @CallSuper
    override fun findView() {
        mEcoMusicLogo = findViewById(R.id.iv_eco_music_logo_lite)
        mGear = findViewById(R.id.ivbtn_gear_lite)
        mBack = findViewById(R.id.ivbtn_back_lite)
        mClose = findViewById(R.id.ivbtn_cancel_lite)
    }

    /**
     * Replaces the parent's subscriptions entirely: gear and back get no click handling, and close
     * calls the shared back/close callback.
     */
    override fun initClicks() {
        val closeClickDisposable = RxView.clicks(mClose)
            .subscribe {
                clickOnCloseOrBack?.invoke()
            }

        mCompositeDisposable.add(closeClickDisposable)
    }

}
