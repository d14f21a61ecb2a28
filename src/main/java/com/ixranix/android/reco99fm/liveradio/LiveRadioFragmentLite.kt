package com.ixranix.android.reco99fm.liveradio

import com.ixranix.android.reco99fm.R

class LiveRadioFragmentLite : LiveRadioFragment() {

    /**
     * The lite layout starts or pauses the stream each time new playback data is recognized.
     */
    override fun runInTabletMode() {
        handleLiveRadioClick()
    }

    override fun getLayout() = R.layout.live_radio_layout_lite

}
