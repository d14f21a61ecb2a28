/*
 * Closed set of state values for the main screen. Because the class is sealed, a `when` over it
 * can cover every case without an else branch. Object cases carry no data, and class cases carry
 * their payload.
 */
package com.ixranix.android.reco99fm.main.viewModel.viewState

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.tickets.ShowResponse

sealed class MainViewState{
    class ToggleMenu(isOpen: Boolean): MainViewState()
    /**
     * Hands the receiver the mutable player-state LiveData itself, so the receiver can both
     * observe it and post to it.
     */
    class PlayerReady(val playerLiveData: MutableLiveData<PlayerState>) : MainViewState()
    object RefreshNavigation : MainViewState()
    class TopScroll(val currentItem: Int) : MainViewState()
    object MainIsReady : MainViewState()
    object GoToConversion: MainViewState()
    object Loading: MainViewState()
    class Error(val message: String) : MainViewState()
    /**
     * The media and show payloads are nullable, so each receiver must handle a null result.
     */
    class FetchedContent(val mediaContent: MediaContent?) : MainViewState()
    class FetchedShow(val show: ShowResponse?) : MainViewState()
    class ContentToReturn(val mediaContent: MediaContent?) : MainViewState()
    class ContinueListening(val mediaContent: MediaContent?) : MainViewState()
}
