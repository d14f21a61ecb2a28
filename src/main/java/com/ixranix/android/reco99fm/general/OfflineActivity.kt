package com.ixranix.android.reco99fm.general

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_offline.*

/**
 * Opened, in place of the splash or main screen, when the connection is lost while the app is in the foreground.
 * Goes back to the splash when the network is available again, or on retry.
 */
class OfflineActivity : EcoBaseActivity<OfflineViewModel>() {
    private val mDisposables = CompositeDisposable()

    override fun getLayout() = R.layout.activity_offline

    override fun getViewModelClass() = OfflineViewModel::class.java

    override fun initView() {
        btn_retry.setOnClickListener { backToSplash() }
        mDisposables.add(
            ReactiveNetwork
                .observeNetworkConnectivity(applicationContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.available() }
                .firstElement()
                .subscribe { backToSplash() })
    }

    private fun backToSplash() {
        NavigationUtils.splash(this)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }
}

/**
 * Required by the base activity's view model type; it holds no state.
 */
class OfflineViewModel : BaseViewModel()
