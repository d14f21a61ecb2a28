package com.ixranix.android.reco99fm.liveradio

import com.ixranix.android.reco99fm.R
import kotlinx.android.synthetic.main.live_radio_layout.view.*

class LiveRadioFragmentLite : LiveRadioFragment() {

    /**
     * The lite layout starts the stream each time new playback data is recognized, unless it plays.
     */
    override fun runInTabletMode() {
        if (view?.live_radio_player_control_view?.player?.playWhenReady != true) handleLiveRadioClick()
    }

    override fun getLayout() = R.layout.live_radio_layout_lite

}
