/*
 * States posted to playingLiveData: a fetched track playlist, a like result, an error message, or
 * a fetch in progress.
 */
package com.ixranix.android.reco99fm.music.viewmodel

import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent

sealed class PlayingViewState {

    class PlaylistFetched(val mediaContent: OneTrackMediaContent) : PlayingViewState()

    class LikeSuccess(val id: String, val isLiked: Boolean) : PlayingViewState()
    class Error(val error: String) : PlayingViewState()
    object FetchingPlaylist : PlayingViewState()

}
