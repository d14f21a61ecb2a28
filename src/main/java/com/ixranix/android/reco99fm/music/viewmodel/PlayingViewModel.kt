/*
 * Runs playlist, like and listen calls for a one-track item and reports the results. Ids passed to
 * getPlaylist enter a throttled Rx chain that init builds once, and its fetched playlists and
 * errors land in playingLiveData as PlayingViewState values. like reports there too, while listen
 * ignores its reply. Every subscription joins mDisposables, which onCleared clears.
 */
package com.ixranix.android.reco99fm.music.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.EcoAdViewModel
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.myMusic.PlaylistsRepository
import com.ixranix.android.reco99fm.myMusic.SinglePlaylistResponse
import com.ixranix.android.reco99fm.splash.network.login.ApproveResponse
import com.ixranix.android.reco99fm.splash.network.login.UserApiConstants
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

open class PlayingViewModel : EcoAdViewModel() {


    private val LIKE = "like"
    var playerLiveData: MutableLiveData<PlayerState> = MutableLiveData()

    val mUserRepository = UserRepository()


    /**
     * Output for playlist, like and error states. postValue lets results arrive from any thread.
     */
    val playingLiveData = MutableLiveData<PlayingViewState>()

    val mDisposables = CompositeDisposable()
    /**
     * getPlaylist pushes ids here, and the chain subscribed in init consumes them.
     */
    val mGetPlaylistSubject = PublishSubject.create<String>()
    val playlistRepository = PlaylistsRepository()


    init {

        // Only the first playlist request per second is fetched. A failed fetch posts Error and
        // ends only its own request, so later getPlaylist calls still fetch.
        mGetPlaylistSubject.throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .flatMap {
                // Example: if ids are sent at 0 s, 0.4 s and 1.3 s, only the first and third are
                // fetched. flatMap lets fetches overlap, so results post in the order they finish.
                playlistRepository.getPlaylist(it).toObservable()
                    .doOnError { e -> playingLiveData.postValue(PlayingViewState.Error(e.resolveError())) }
                    .onErrorResumeNext(Observable.empty())
            }
            .subscribe(object : Observer<SinglePlaylistResponse> {
                override fun onNext(t: SinglePlaylistResponse) {
                    Log.d("toggleContent", "getPlaylist: ${t.item?.carouselItem?.name}")


                    // Posts PlaylistFetched only when oneTrackMediaContent is present; otherwise
                    // observers receive null.
                    playingLiveData.postValue(
                        t.item?.carouselItem?.oneTrackMediaContent
                            ?.let { PlayingViewState.PlaylistFetched(it) })


                }

                // Fetch failures are handled inside flatMap and never end the subject chain.
                override fun onError(e: Throwable) {

                    if (e is HttpException) {
                        playingLiveData.postValue(PlayingViewState.Error(e.resolveError()))

                    }

                }

                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)
                    // Posted once, when init subscribes, not before each fetch.
                    playingLiveData.postValue(PlayingViewState.FetchingPlaylist)

                }

                override fun onComplete() {

                }


            })


    }

    /**
     * The reply and any error are dropped; the call is held only so it can be disposed.
     */
    fun listen(id: String) {
        mUserRepository.listen(UserApiConstants.TYPE_ONETRACK, id)
            .subscribe(object : SingleObserver<ApproveResponse> {
                override fun onSuccess(t: ApproveResponse) {

                }

                override fun onSubscribe(d: Disposable) {

                    mDisposables.add(d)
                }

                override fun onError(e: Throwable) {

                }


            })
    }


    fun like(id: String) {


        mUserRepository.like(UserApiConstants.TYPE_ONETRACK, id)
            .subscribe(object : SingleObserver<ApproveResponse> {
                override fun onSuccess(v: ApproveResponse) {
                    // isLiked is true only when the returned action equals "like". The id is
                    // passed along so observers can match the result to its track.
                    playingLiveData.postValue(PlayingViewState.LikeSuccess(id, v.action == LIKE))

                }

                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)

                }

                override fun onError(e: Throwable) {
                    // Unlike listen, a failed like reaches observers as an Error state.
                    playingLiveData.postValue(PlayingViewState.Error(e.resolveError()))
                }


            })


    }

    /**
     * Returns at once. An id that arrives within a second of the last accepted one is dropped, not
     * queued.
     */
    fun getPlaylist(id: String) {
        mGetPlaylistSubject.onNext(id)
    }



    override fun onCleared() {
        super.onCleared()
        // clear keeps the container usable, but the playlist chain disposed here does not restart.
        mDisposables.clear()
    }

}
