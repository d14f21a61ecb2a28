/*
 * Wraps the default ExoPlayer control dispatcher so that play requests on live radio, checked
 * against the shared player-state LiveData, restart the stream.
 */
package com.ixranix.android.reco99fm.liveradio

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.getMediaContent
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

class RadioAwareControlDispatcher(val liveData: MutableLiveData<PlayerState>, val loadAudio: (MediaContent) -> Unit) : DefaultControlDispatcher(){

    override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {

        val mediaContent = liveData.getMediaContent()

        // Resuming live radio after a pause reloads the stream instead of continuing from the old position
        return if (player.currentPosition != 0L && playWhenReady && mediaContent?.type == MediaContent.ContentType.LiveRadio) {
            // Pauses first, then hands the content to loadAudio; the caller gets the result of the
            // pause call.
            val ans = super.dispatchSetPlayWhenReady(player, false)
            loadAudio.invoke(mediaContent!!)
            ans
        } else super.dispatchSetPlayWhenReady(player, playWhenReady)

    }

}
