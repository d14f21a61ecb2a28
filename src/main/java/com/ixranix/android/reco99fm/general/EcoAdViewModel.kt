/*
 * Holds whether an ad is playing as LiveData starting at false; setIsAdPlaying uses postValue, so
 * any thread may call it.
 */
package com.ixranix.android.reco99fm.general

import androidx.lifecycle.MutableLiveData
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

open class EcoAdViewModel : BaseViewModel()
{
    private val isAdPlaying :MutableLiveData<Boolean> = MutableLiveData(false)

    fun isAdPlaying(): MutableLiveData<Boolean>
    {
        return isAdPlaying
    }
    var setIsAdPlaying = { it : Boolean ->
        isAdPlaying().postValue(it)
    }
}
