/*
 * Loads moods, time-of-day data, playlists and the user's listened and liked history from the two
 * repositories, and reports each outcome on mLiveData as a MyMusicViewState. Each public loader
 * subscribes to a Single. Its onSubscribe posts Loading, its onSuccess posts the matching data
 * state, and its onError posts Error with the resolved message, so an observer sees Loading before
 * each result. getAutoMusicData instead returns an unsubscribed chain for the caller to run. The
 * two isInitial flags are the only state kept between calls.
 */
package com.ixranix.android.reco99fm.myMusic

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class MyMusicViewModel : BaseViewModel() {

    /**
     * extractRoads matches this against mood titles as a substring, and the first mood whose title
     * contains it supplies the subcategories for getAutoMusicData.
     */
    private val tabletMood = "בדרכים"

    val mPlaylistsRepository = PlaylistsRepository()
    val mUserRepository = UserRepository()

    val mLiveData = MutableLiveData<MyMusicViewState>()
    val mDisposables = CompositeDisposable()

    /**
     * These are sent with the first successful ListenedTo and Liked states and then set to false,
     * so later refreshes report isInitial false. A failed fetch leaves them unchanged.
     */
    private var isInitialListened = true
    private var isInitialLiked = true

    /**
     * Chains three steps: fetch all moods, pick the subcategories of the tabletMood mood, then
     * request page 1 with 10 per page for the first of them. Nothing runs until the caller
     * subscribes, and nothing is posted to mLiveData.
     */
    fun getAutoMusicData(): Single<GetPlaylistsResponse> {
        return mPlaylistsRepository.getMoodsOnly()
                .flatMap { extractRoads(it) }
                .flatMap {
                    // If the matched mood has no subcategories, it[0] throws. Because this runs
                    // inside flatMap, the exception reaches the subscriber as an error.
                    mPlaylistsRepository
                            .getSubMoodPlaylists(
                                    it[0].originalId,
                                    page = 1,
                                    perPage = 10
                            )
                }
    }

    // Returns the subcategories of the first mood whose title contains tabletMood
    private fun extractRoads(moodsResponse: MoodsResponse): Single<List<SubcategoryResponse>> {
        // The return inside forEach is a non-local return from extractRoads, so the first match
        // ends the loop. Reaching run means no title matched.
        return moodsResponse.items.forEach { mood ->
            if (mood.title.contains(tabletMood)) {
                return Single.just(mood.subs)
            }
        }.run {
            // This is thrown inside getAutoMusicData's flatMap, so RxJava delivers it as onError.
            // An empty items list also ends here.
            throw RuntimeException()
        }
    }

    /**
     * Maps the getCarMoods response down to its items before subscribing, so Auto carries only the
     * subcategory list.
     */
    fun initTabletMusicData() {
        mPlaylistsRepository
                .getCarMoods()
                .map { it.items }
                .subscribe(object : SingleObserver<List<SubcategoryResponse>> {
                    override fun onSuccess(t: List<SubcategoryResponse>) {
                        mLiveData.value = MyMusicViewState.Auto(t)
                    }

                    override fun onSubscribe(d: Disposable) {
                        mLiveData.value = MyMusicViewState.Loading
                    }

                    override fun onError(e: Throwable) {
                        mLiveData.value = MyMusicViewState.Error(e.resolveError())
                    }

                })
    }

    /**
     * Starts two independent requests that each post their own Loading. Moods and DayTime arrive
     * as separate states in whatever order the requests finish.
     */
    fun initData() {
        mPlaylistsRepository
                .getMoodsOnly()
                .subscribe(object : SingleObserver<MoodsResponse> {
                    override fun onSuccess(t: MoodsResponse) {
                        mLiveData.value = MyMusicViewState.Moods(t)
                    }

                    override fun onSubscribe(d: Disposable) {
                        mLiveData.value = MyMusicViewState.Loading
                    }

                    override fun onError(e: Throwable) {
                        mLiveData.value = MyMusicViewState.Error(e.resolveError())
                    }

                })

        mPlaylistsRepository
                .getCurrentDayTime()
                .subscribe(object : SingleObserver<DayTimeResponse> {
                    override fun onSuccess(t: DayTimeResponse) {
                        mLiveData.value = MyMusicViewState.DayTime(t)
                    }

                    override fun onSubscribe(d: Disposable) {
                        mLiveData.value = MyMusicViewState.Loading
                    }

                    override fun onError(e: Throwable) {
                        mLiveData.value = MyMusicViewState.Error(e.resolveError())
                    }

                })

    }

    fun getListened() {
        mUserRepository
                .getListened()
                .subscribe(object : SingleObserver<GetPlaylistsResponse> {
                    override fun onSuccess(t: GetPlaylistsResponse) {
                        // sendListenedTo reads isInitialListened before the next line clears it.
                        // Swapping the two lines would mark even the first result as not initial.
                        sendListenedTo(t)
                        isInitialListened = false
                    }

                    override fun onSubscribe(d: Disposable) {
                        mLiveData.value = MyMusicViewState.Loading
                    }

                    override fun onError(e: Throwable) {
                        mLiveData.value = MyMusicViewState.Error(e.resolveError())
                    }

                })
    }

    /**
     * Copies each playlist item's carouselItem into a new ArrayList in response order. An empty
     * response still posts an empty ListenedTo.
     */
    private fun sendListenedTo(t: GetPlaylistsResponse) {
        val carouselItems = mutableListOf<CarouselItem>()
        t.items.forEach { playlistItemResponse ->
            carouselItems.add(playlistItemResponse.carouselItem)
        }
        mLiveData.value = MyMusicViewState.ListenedTo(ArrayList(carouselItems), isInitialListened)
    }

    fun getLiked() {
        mUserRepository
                .getLiked()
                .subscribe(object : SingleObserver<GetPlaylistsResponse> {
                    override fun onSuccess(t: GetPlaylistsResponse) {
                        sendLiked(t)
                        isInitialLiked = false
                    }

                    override fun onSubscribe(d: Disposable) {
                        mLiveData.value = MyMusicViewState.Loading
                    }

                    override fun onError(e: Throwable) {
                        mLiveData.value = MyMusicViewState.Error(e.resolveError())
                    }

                })
    }

    /**
     * Does the same conversion as sendListenedTo, paired with isInitialLiked.
     */
    private fun sendLiked(t: GetPlaylistsResponse) {
        val carouselItems = mutableListOf<CarouselItem>()
        t.items.forEach { playlistItemResponse ->
            carouselItems.add(playlistItemResponse.carouselItem)
        }
        mLiveData.value = MyMusicViewState.Liked(ArrayList(carouselItems), isInitialLiked)
    }

    /**
     * Only page 1 is requested, with perPage playlists.
     */
    fun getSubmoodPlaylists(subcategoryResponse: SubcategoryResponse, perPage: Int = 8) {
        // The posted state carries the subcategory's originalId, with its description as the
        // title, so an observer can tell which subcategory the playlists belong to when requests
        // overlap.
        mPlaylistsRepository
                .getSubMoodPlaylists(subcategoryResponse.originalId, page = 1, perPage = perPage)
                .subscribe(object : SingleObserver<GetPlaylistsResponse> {
                    override fun onSuccess(t: GetPlaylistsResponse) {
                        // Unlike the other callbacks, this uses postValue, which sets the value
                        // later on the main thread. The result may therefore reach observers after
                        // states set directly with value afterwards.
                        mLiveData.postValue(
                                MyMusicViewState.SubMoodFetched(
                                        t.items,
                                        subcategoryResponse.originalId,
                                        subcategoryResponse.description
                                )
                        )
                    }

                    override fun onSubscribe(d: Disposable) {
                        mLiveData.value = MyMusicViewState.Loading
                    }

                    override fun onError(e: Throwable) {
                        mLiveData.value = MyMusicViewState.Error(e.resolveError())
                    }

                })
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes whatever Disposables mDisposables holds when the ViewModel is destroyed.
        mDisposables.clear()
    }

    /**
     * Fires both history requests at once. ListenedTo and Liked are posted separately, each after
     * its own Loading.
     */
    fun getPersonal() {
        getListened()
        getLiked()
    }

    fun isAnonymous(): Boolean {
        return mUserRepository.isAnonymous()
    }
}
