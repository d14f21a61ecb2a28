package com.ixranix.android.reco99fm.liveradio

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Observable

class LiveRadioViewModel : BaseViewModel() {


    /**
     * Null until assigned; while null, snapshot updates never change the player.
     */
    var playerLiveData: MutableLiveData<PlayerState>? = null

    val liveData: MutableLiveData<LiveRadioViewState> = MutableLiveData()
    var observable: Observable<LiveRadioViewState> = Observable.just(LiveRadioViewState.Loading)
    private var registration: ListenerRegistration? = null

    /**
     * Listens on streamed_content/program, so every change to that document posts a new state and
     * may replace the content in the player. A new view's call replaces the earlier listener.
     */
    fun observeCurrentPlayback(liveRadioUrl: String) {
        val db = FirebaseFirestore.getInstance()
        registration?.remove()
        registration = db.collection("streamed_content")
            .document("program")
            .addSnapshotListener { value, e ->

                val liveRadioPlayback = value?.toObject(LiveRadioPlayback::class.java)

                Log.d("liveRadio", "liveRadio: ${liveRadioPlayback?.program_name}")

                // A missing document or a failed read gives PlaybackRecognized(null), not an error
                // state.
                liveData.postValue(LiveRadioViewState.PlaybackRecognized(liveRadioPlayback))

                // Replaces the reference, so subscribers holding the earlier Observable do not see
                // this value.
                observable = Observable.just(LiveRadioViewState.PlaybackRecognized(liveRadioPlayback))


                resolveShouldUpdatePlayer(liveRadioUrl,liveRadioPlayback)



            }
    }

    override fun onCleared() {
        super.onCleared()
        registration?.remove()
    }

    /**
     * Pushes new content only when live radio is Playing or NewContent. Idle, preparing or other
     * content is left alone, and a null playback is ignored.
     */
    private fun resolveShouldUpdatePlayer(liveRadioUrl: String, liveRadioPlayback: LiveRadioPlayback?) {
        var shouldUpdatePlayer = false
        var player : SimpleExoPlayer? = null
        when (val value = playerLiveData?.value) {
            is PlayerState.Playing -> {
                shouldUpdatePlayer =
                    value.mediaContent.type == MediaContent.ContentType.LiveRadio
                // player already playing, is live radio playing?
                player = value.player

            }
            is PlayerState.NewContent -> {

                shouldUpdatePlayer =
                    value.mediaContent.type == MediaContent.ContentType.LiveRadio
                // new content ? , is live radio playing?
                player = value.player
            }
            else -> {}
        }
        // player is non-null here: only the branches that set it from a non-null player can
        // make shouldUpdatePlayer true.
        if (shouldUpdatePlayer && liveRadioPlayback != null)
            playerLiveData?.postValue(
                PlayerState.NewContent(
                    player!!,
                    liveRadioPlayback.getMediaContent(liveRadioUrl)
                )
            )
    }


}
