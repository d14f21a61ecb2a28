/*
 * Empty view model whose class both IntroActivity and IntroFragment return from getViewModelClass.
 */
package com.ixranix.android.reco99fm.intro

import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

class IntroViewModel : BaseViewModel() {

}
