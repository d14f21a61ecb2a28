/*
 * Drives the main screen: it builds the side menu and tab bar from stored menu configuration,
 * answers questions about the current user, and loads playlists, shows and programs through RxJava
 * Singles. Each load reports back by setting a MainViewState on liveData, which the screen
 * observes. Most request observers add their Disposable to the shared disposables in onSubscribe,
 * and onCleared clears them when the ViewModel goes away. continueListening chooses one of three
 * loaders from a content-type name. Those loaders set liveData.value directly, so they must run on
 * the main thread; the other loaders use postValue, which works from any thread.
 */
package com.ixranix.android.reco99fm.main.viewModel

import android.content.Context
import android.content.res.Resources
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.getMediaContent
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.liveradio.LiveRadioMediaContent
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistsRepository
import com.ixranix.android.reco99fm.myMusic.SinglePlaylistResponse
import com.ixranix.android.reco99fm.radioShows.GetProgramResponse
import com.ixranix.android.reco99fm.radioShows.RadioShowRepository
import com.ixranix.android.reco99fm.splash.model.realmObject.MenuAndTabBar
import com.ixranix.android.reco99fm.splash.model.realmObject.MenuOrTabBar
import com.ixranix.android.reco99fm.splash.model.repository.LoginRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.ixranix.android.reco99fm.tickets.GetShowResponse
import com.ixranix.android.reco99fm.tickets.ShowsApiController

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import retrofit2.HttpException

class MainViewModel: PlayingViewModel() {

    val loginRepository = LoginRepository()
    val userRepository = UserRepository()
    val showsApiController = ShowsApiController()

    /**
     * Single channel for every screen event (menu toggles, fetched content, shows, errors), so
     * observers tell events apart by the MainViewState subtype.
     */
    val liveData = MutableLiveData<MainViewState>()

    var playingContentType: MediaContent.ContentType = MediaContent.ContentType.Idle
    /**
     * Holds the subscriptions added in onSubscribe so that onCleared can drop them together.
     */
    val disposables = CompositeDisposable()

    private fun getMenuAndTabBars(): MenuAndTabBar {
         return loginRepository.getMenuAndTabBars()
    }

    /**
     * Phones read the tab bar from the stored configuration and get an empty list when that object
     * is not valid. Tablets ignore the configuration and always get five fixed entries with ids
     * "0" to "4" in order.
     */
    fun getTabBarItems(resources: Resources): List<MenuOrTabBar> = if (!resources.getBoolean(R.bool.isTablet)) {
        val tabBars = getMenuAndTabBars()
        if (tabBars.isValid()) tabBars.getTabBarItems() else listOf()
    } else {
        // Tablets use a fixed tab bar
        listOf(
            MenuOrTabBar("0", 0, true, "רדיו"),
            MenuOrTabBar("1", 1, true, "טל ואביעד"),
            MenuOrTabBar("2", 2, true, "מוזיקה"),
            MenuOrTabBar("3", 3, true, "פלייליסטים"),
            MenuOrTabBar("4", 4, true, "בוקר חדש")
        )
    }

    /**
     * Read again from the repository on every access, so it reflects the latest stored
     * configuration and is empty when that object is not valid.
     */
    val menuItems: List<MenuOrTabBar> get() {
        val menuAndTabBars = getMenuAndTabBars()
        return if (menuAndTabBars.isValid()) menuAndTabBars.getMenuItems() else listOf()
    }

    /**
     * A null answer from the repository counts as not free.
     */
    fun isFreeUser(): Boolean =  userRepository.isFreeUser() ?: false

    fun toggleSideMenu(isOpen: Boolean) {
        liveData.postValue(MainViewState.ToggleMenu(isOpen))
    }

    /**
     * A null answer counts as onboarding not finished.
     */
    fun isFinishedOnBoarding(): Boolean = userRepository.isFinishedOnBoarding() ?: false

    fun isAnonymous() = userRepository.isAnonymous()

    /**
     * With no current user the FREE numeric value is used, so the result defaults to FREE.
     */
    fun userSubscriptionType(): User.SubscriptionType =
        User.SubscriptionType.fromInt(
            userRepository.getCurrentUser()?.userType ?:
                User.SubscriptionType.FREE.numeric
        )

    /**
     * Fire-and-forget call that only logs each callback. The subscription is not added to
     * disposables.
     */
    fun declineInvitation() {
        userRepository.declineInvitation().subscribe(
            object : SingleObserver<UserResponse> {
                override fun onSuccess(t: UserResponse) {
                    Log.d("decline", "Success")
                }

                override fun onSubscribe(d: Disposable) {
                    Log.d("decline", "Subscribe")
                }

                override fun onError(e: Throwable) {
                    Log.d("decline", "Error")
                }

            }
        )
    }

    /**
     * Opens a shared playlist by id. On success the stored shared content is cleared before the
     * track content is posted, and any missing item along the chain posts FetchedContent(null).
     */
    fun fetchPlaylist(id: String) {
        val playlistsRepository = PlaylistsRepository()
        playlistsRepository.getPlaylist(id)
            .subscribe(object : SingleObserver<SinglePlaylistResponse> {
                override fun onSuccess(t: SinglePlaylistResponse) {
                    EcoPreferences.getInstance().clearSharedContent()
                    liveData.postValue(MainViewState.FetchedContent(t.item?.carouselItem?.oneTrackMediaContent))
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    // Only HttpException failures become an Error state. Any other failure posts
                    // nothing.
                    when(e) {
                        is HttpException -> {
                            liveData.postValue(MainViewState.Error(e.resolveError()))
                        }
                    }
                }

            })
    }

    /**
     * Same flow as fetchPlaylist, but any failure is resolved into an Error state, not just HTTP
     * failures.
     */
    fun getShow(id: String) {
        showsApiController.getShow(id).subscribe(
            object : SingleObserver<GetShowResponse> {
                override fun onSuccess(t: GetShowResponse) {
                    EcoPreferences.getInstance().clearSharedContent()
                    liveData.postValue(MainViewState.FetchedShow(t.item))
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    liveData.postValue(MainViewState.Error(e.resolveError()))
                }
            })

    }

    /**
     * The context is passed to getMediaContent to build the program's media content. Unlike the
     * other two loaders above, this one leaves the shared content stored in preferences untouched.
     */
    fun getProgram(id: String, context: Context) {
        RadioShowRepository().getProgram(id)
            .subscribe(object : SingleObserver<GetProgramResponse> {
                override fun onSuccess(t: GetProgramResponse) {
                    liveData.postValue(
                        MainViewState.FetchedContent(
                            t.item?.getMediaContent(
                                context
                            )
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    liveData.postValue(MainViewState.Error(e.resolveError()))
                }
            })
    }

    /**
     * Clearing (rather than disposing) the composite still cancels every pending request added to
     * it, so no callback posts to a screen that is gone.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    /**
     * Refreshes only when the player holds a OneTrackMediaContent, reloading it by that content's
     * id. Every other kind of content is left as it is.
     */
    fun refreshFloatingPlayerIfNeeded() {
        when (val mediaContent = playerLiveData.getMediaContent()) {
            is OneTrackMediaContent -> getPlaylist(mediaContent.id)
            else -> { }
        }
    }

    /**
     * Same request and error handling as fetchPlaylist, but the result is posted as
     * ContentToReturn, and stored shared content is not cleared.
     */
    fun getContentToReturnTo(id: String) {
        val playlistsRepository = PlaylistsRepository()
        playlistsRepository.getPlaylist(id)
            .subscribe(object : SingleObserver<SinglePlaylistResponse> {
                override fun onSuccess(t: SinglePlaylistResponse) {
                    liveData.postValue(
                        MainViewState.ContentToReturn(t.item?.carouselItem?.oneTrackMediaContent))
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    when(e) {
                        is HttpException -> {
                            liveData.postValue(MainViewState.Error(e.resolveError()))
                        }
                    }
                }

            })
    }

    /**
     * Matches the type string against each ContentType's contentName. A null type or an unknown
     * name matches no branch, and nothing happens. For example, the LiveRadio name emits the empty
     * live-radio content at once, without a request.
     */
    fun continueListening(continueListeningId: String?, continueListeningType: String?, context: Context) {
        when(continueListeningType) {
            MediaContent.ContentType.OneTrack.contentName -> {fetchOneTrackToContinue(continueListeningId)}
            MediaContent.ContentType.Program.contentName -> {fetchProgramToContinue(continueListeningId, context)}
            MediaContent.ContentType.LiveRadio.contentName -> {fetchLiveRadioToContinue()}
        }
    }

    private fun fetchLiveRadioToContinue() {
        // Set synchronously; no network call is needed to resume live radio.
        liveData.value = MainViewState.ContinueListening(LiveRadioMediaContent.emptyLiveRadio)
    }

    /**
     * A null id skips the request entirely, and no state is emitted.
     */
    private fun fetchProgramToContinue(continueListeningId: String?, context: Context) {
        val repository = RadioShowRepository()
        continueListeningId?.let { id ->
            repository.getProgram(id)
                .subscribe(object : SingleObserver<GetProgramResponse> {

                    override fun onSuccess(t: GetProgramResponse) {
                        liveData.value = MainViewState.ContinueListening(t.item?.getMediaContent(context))
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                        // When the error has no message, liveData is set to null rather than to an
                        // Error state.
                        liveData.value = e.message?.let { MainViewState.Error(it) }
                    }
                })
        }


    }

    /**
     * Uses the playlistRepository property, not a new PlaylistsRepository. As with programs, a
     * null id means no request and no emitted state.
     */
    private fun fetchOneTrackToContinue(continueListeningId: String?) {
        continueListeningId?.let { id ->
            playlistRepository.getPlaylist(id).subscribe(object : SingleObserver<SinglePlaylistResponse> {
                override fun onSuccess(t: SinglePlaylistResponse) {
                    liveData.value = MainViewState.ContinueListening(t.item?.carouselItem?.oneTrackMediaContent)
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    // A failure without a message sets liveData to null.
                    liveData.value = e.message?.let { MainViewState.Error(it) }
                }
            })

        }
    }
}
