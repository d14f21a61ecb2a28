/*
 * Builds the music screen's data from PlaylistsRepository in two ways. The category and auto
 * methods return RxJava Singles that zip a categories request with a playlists request into one
 * flat PlaylistItemResponse list, and the caller subscribes to it. getPromotions,
 * getTabletPromotions and getPlaylistByCategory subscribe themselves and push MusicViewState
 * values into mLiveData. Each of those subscriptions sets Loading when it subscribes and then
 * either its own section state or Error, so with several requests in flight the LiveData holds
 * whichever state arrived last. The companion constants are the type and category ids sent to the
 * repository.
 */
package com.ixranix.android.reco99fm.music.viewmodel

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.myMusic.CarouselItem
import com.ixranix.android.reco99fm.myMusic.GetPromotionsCategoriesResponse
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.ixranix.android.reco99fm.myMusic.PlaylistsRepository
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

/**
 * ViewModel fetching music promotions, categories and playlists.
 */
class MusicViewModel : BaseViewModel() {

    /**
     * Shared by every self-subscribing method, so each new state replaces the previous one
     * whichever request produced it; observers have to treat each state as an update to one
     * section, not as the whole screen.
     */
    val mLiveData = MutableLiveData<MusicViewState>()

    /**
     * One repository per ViewModel; every request below goes through it, either through its own
     * helper methods or directly through its API controller.
     */
    val mPlaylistsRepository = PlaylistsRepository()

    /**
     * Zips the genres request (arguments 1 and 0) with the first page of 10 playlists for the
     * given category id. The emitted list holds only the playlists, but zip waits for both sources
     * and fails if either fails, so the genres request must also succeed.
     */
    fun getCategoryMusic(id: String): Single<List<PlaylistItemResponse>> {
        val first =
            mPlaylistsRepository.getPromotionsCategoriesLean(MusicViewModel.GENRES_ID, 1, 0)
        val second =
            mPlaylistsRepository.getApiController().getPlaylistsByCategory(id, 1, 10)
        return Single.zip(first, second) { t1, t2 -> convertOne(t1, t2) }
    }

    /**
     * Same as getCategoryMusic except that the categories request uses SPECIALS_ID; the playlists
     * still come from getPlaylistsByCategory(id, 1, 10).
     */
    fun getSpecialsCategoryMusic(id: String): Single<List<PlaylistItemResponse>> {
        val first =
            mPlaylistsRepository.getPromotionsCategoriesLean(MusicViewModel.SPECIALS_ID, 1, 0)
        val second =
            mPlaylistsRepository.getApiController().getPlaylistsByCategory(id, 1, 10)
        return Single.zip(first, second) { t1, t2 -> convertOne(t1, t2) }
    }

    /**
     * Combines the genre categories (arguments 1 and 30) with the playlists of the type "5"
     * carousel through convert. Example: 2 carousel playlists and 3 categories give [p1, p2, c1,
     * c2, c3].
     */
    fun getAutoMusicData(): Single<List<PlaylistItemResponse>> {
        val first =
            mPlaylistsRepository.getPromotionsCategoriesLean(MusicViewModel.GENRES_ID, 1, 30)
        val second = mPlaylistsRepository.getPromotionsCarouselByType(BOAZ_COHEN_ID)
        return Single.zip(first, second) { t1, t2 -> convert(t1, t2) }
    }

    fun getAutoSpecialsMusicData(): Single<List<PlaylistItemResponse>> {
        val first =
            mPlaylistsRepository.getPromotionsCategoriesLean(MusicViewModel.SPECIALS_ID, 1, 20)
        mPlaylistsRepository.getPromotionsCarouselByType(BOAZ_COHEN_ID)
        return Single.zip(first, first) { t1, t2 -> convertListOfCategories(t1, t2) }
    }

    /**
     * Turns each category into a bare PlaylistItemResponse that carries only nameEn, nameHe and
     * originalId; its other fields keep their defaults.
     */
    private fun convert(
        t1: GetPromotionsCategoriesResponse,
        t2: GetPlaylistsResponse
    ): List<PlaylistItemResponse> {
        val list = t1.items
        val playlists = mutableListOf<PlaylistItemResponse>()
        list.forEach { responseItem ->
            PlaylistItemResponse().also { playlistItem ->
                playlistItem.nameEn = responseItem.nameEn
                playlistItem.nameHe = responseItem.nameHe
                playlistItem.originalId = responseItem.originalId
                playlists.add(playlistItem)
            }
        }
        // Playlists come first, followed by the categories
        playlists.addAll(0, t2.items)
        // toList returns a read-only copy, so later changes to the working list cannot reach the
        // caller.
        return playlists.toList()
    }

    /**
     * Uses the same name-and-id mapping as convert, in received order, but adds no playlists; an
     * empty items list gives an empty result.
     */
    private fun convertListOfCategories(
        t1: GetPromotionsCategoriesResponse,
        t2: GetPromotionsCategoriesResponse
    ): List<PlaylistItemResponse> {
        val list = t1.items
        val playlists = mutableListOf<PlaylistItemResponse>()
        list.forEach { responseItem ->
            PlaylistItemResponse().also { playlistItem ->
                playlistItem.nameEn = responseItem.nameEn
                playlistItem.nameHe = responseItem.nameHe
                playlistItem.originalId = responseItem.originalId
                playlists.add(playlistItem)
            }
        }
        return playlists.toList()
    }

    /**
     * Returns the playlists of t2, in received order, as a read-only list.
     */
    private fun convertOne(
        t1: GetPromotionsCategoriesResponse,
        t2: GetPlaylistsResponse
    ): List<PlaylistItemResponse> {
        return t2.items.toMutableList().toList()
    }

    /**
     * Tablet version of getPromotions with two independent subscriptions: specials (arguments 1
     * and 30) and the type "5" carousel. Each one sets Loading and then its own state or Error,
     * and nothing in this code fixes which of the two arrives first.
     */
    fun getTabletPromotions() {
        val first =
            mPlaylistsRepository.getPromotionsCategoriesLean(MusicViewModel.SPECIALS_ID, 1, 30)
        val second = mPlaylistsRepository.getPromotionsCarouselByType(BOAZ_COHEN_ID)


        with(first) {
            subscribe(object : SingleObserver<GetPromotionsCategoriesResponse> {
                override fun onSuccess(response: GetPromotionsCategoriesResponse) {
                    mLiveData.value = MusicViewState.Specials(response.items)
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.value =
                        MusicViewState.Loading
                }

                override fun onError(e: Throwable) {
                    mLiveData.value =
                        MusicViewState.Error(e.resolveError())
                }
            })
        }

        with(second) {
            subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(response: GetPlaylistsResponse) {
                    // The carousel is collapsed into a single PromotionsCategoriesResponse, the
                    // same item type that the Specials state carries.
                    val last = wrapBoazCohen(response)
                    mLiveData.value =
                        MusicViewState.BoazCohenLite(last, BOAZ_COHEN_ID)
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.value =
                        MusicViewState.Loading
                }

                override fun onError(e: Throwable) {
                    mLiveData.value =
                        MusicViewState.Error(e.resolveError())
                }
            })
        }
    }

    /**
     * Builds a synthetic category flagged isWrapper that holds all the carousel playlists, with
     * the companion's fixed title in both name fields. Its image comes from the first playlist and
     * stays unset when the list is empty. Example: 3 playlists give one wrapper with 3 playlists
     * and the image of item 0.
     */
    private fun wrapBoazCohen(t: GetPlaylistsResponse): PromotionsCategoriesResponse {
        return PromotionsCategoriesResponse().apply {
            this.isWrapper = true
            this.playlists = t.items
            this.nameEn = MusicViewModel.BOAZ_COHEN_LITE_TITLE
            this.nameHe = MusicViewModel.BOAZ_COHEN_LITE_TITLE
            this.description = MusicViewModel.BOAZ_COHEN_LITE_DESCRIPTION
            if (t.items.isNotEmpty()) {
                this.image = t.items[0].imageMobile
            }
        }
    }

    /**
     * Starts five independent requests: hits carousel, genres (1, 30), specials (1, 20), the type
     * "5" carousel and the hits-decade carousel. Each posts Loading and then its own section
     * state, so the observer gets up to five data states in no fixed order. Creating a Single does
     * not run it; the requests start at the subscribe calls below, which begin with the
     * hits-decade request.
     */
    fun getPromotions() {
        val first = mPlaylistsRepository.getPromotionsCarouselByType(HITS_ID)
        val second = mPlaylistsRepository.getPromotionsCategoriesLean(GENRES_ID, 1, 30)
        val third = mPlaylistsRepository.getPromotionsCategoriesLean(SPECIALS_ID, 1, 20)
        val fourth = mPlaylistsRepository.getPromotionsCarouselByType(BOAZ_COHEN_ID)
        val sixth = mPlaylistsRepository.getPromotionsCarouselByType(HITS_DECADE_ID)


        with(sixth) {
            subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(response: GetPlaylistsResponse) {
                    // Each playlist contributes its carouselItem, keeping order and count, so an
                    // empty response gives an empty HitsDecade list.
                    val hits = arrayListOf<CarouselItem>()
                    response.items.forEach {
                        hits.add(it.carouselItem)

                    }
                    mLiveData.value = MusicViewState.HitsDecade(
                        hits,
                        response.title!!,
                        HITS_DECADE_ID
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.postValue(MusicViewState.Loading)
                }

                override fun onError(e: Throwable) {
                    mLiveData.postValue(MusicViewState.Error(e.resolveError()))
                }
            })
        }

        with(first) {
            subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(response: GetPlaylistsResponse) {
                    val hits = arrayListOf<CarouselItem>()
                    response.items.forEach {
                        hits.add(it.carouselItem)

                    }
                    mLiveData.value =
                        MusicViewState.Hits(hits, HITS_ID)
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.value =
                        MusicViewState.Loading
                }

                override fun onError(e: Throwable) {
                    mLiveData.value =
                        MusicViewState.Error(e.resolveError())
                }
            })
        }

        with(second) {
            subscribe(object : SingleObserver<GetPromotionsCategoriesResponse> {
                override fun onSuccess(t: GetPromotionsCategoriesResponse) {
                    mLiveData.value = MusicViewState.Genres(t.items)
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.value =
                        MusicViewState.Loading
                }

                override fun onError(e: Throwable) {
                    // Only HTTP failures become Error here; any other failure of the genres
                    // request leaves mLiveData on its last state, which can still be Loading.
                    if (e is HttpException) {
                        mLiveData.value =
                            MusicViewState.Error(e.resolveError())
                    }
                }
            })
        }

        with(third) {
            subscribe(object : SingleObserver<GetPromotionsCategoriesResponse> {
                override fun onSuccess(t: GetPromotionsCategoriesResponse) {
                    mLiveData.value = MusicViewState.Specials(t.items)
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.value =
                        MusicViewState.Loading
                }

                override fun onError(e: Throwable) {
                    mLiveData.value =
                        MusicViewState.Error(e.resolveError())
                }
            })
        }

        with(fourth) {
            subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(response: GetPlaylistsResponse) {
                    // Uses the same carouselItem mapping as the hits sections, tagged with the
                    // type "5" id.
                    val cis = arrayListOf<CarouselItem>()
                    response.items.forEach {
                        cis.add(it.carouselItem)

                    }
                    mLiveData.value =
                        MusicViewState.BoazCohen(cis, BOAZ_COHEN_ID)
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.value =
                        MusicViewState.Loading
                }

                override fun onError(e: Throwable) {
                    mLiveData.value =
                        MusicViewState.Error(e.resolveError())
                }
            })
        }
    }

    /**
     * Loads the playlists of one category by its originalId and emits GenreData, which pairs the
     * response with the category object that was passed in, so the observer has the category's
     * names next to its playlists.
     */
    fun getPlaylistByCategory(category: PromotionsCategoriesResponse) {
        with(mPlaylistsRepository.getPlaylistsByCategory(category.originalId)) {
            subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(t: GetPlaylistsResponse) {
                    mLiveData.value = MusicViewState.GenreData(t, category)
                }

                override fun onSubscribe(d: Disposable) {
                    mLiveData.value =
                        MusicViewState.Loading
                }

                override fun onError(e: Throwable) {
                    mLiveData.value = MusicViewState.Error(e.resolveError())
                }
            })
        }
    }

    /**
     * Ids sent to the repository: 2, 5 and 6 go to getPromotionsCarouselByType as carousel types,
     * while 3 and 4 go to getPromotionsCategoriesLean as category groups.
     */
    companion object {
        /**
         * Fixed title and description for the wrapper item built above; the same title fills both
         * nameEn and nameHe.
         */
        const val BOAZ_COHEN_LITE_TITLE = "בועז כהן"
        const val BOAZ_COHEN_LITE_DESCRIPTION = "תוכניות מלאות"
        const val BOAZ_COHEN_ID = "5"
        const val HITS_ID = "2"
        const val GENRES_ID = "3"
        const val SPECIALS_ID = "4"
        const val HITS_DECADE_ID = "6"

    }
}
