/*
 * Drives a music screen made of horizontal carousels: time-of-day playlists, recently heard, liked
 * items, and a category, then subcategory, then playlist drill-down, where tapping an item starts
 * playback from that carousel's list. Nothing is filled until the activity-scoped MainViewModel
 * reports MainIsReady. At that point placeholders are shown and MyMusicViewModel.initData is
 * called. From then on, MyMusicViewState values pushed by the fragment's own view model fill each
 * section. Activity events also act on the screen: a like refetches liked items, player states add
 * bottom padding, and TopScroll scrolls back up. Subcategory playlists are added to the moods
 * carousel one per 200 ms through an Rx interval kept in mDisposables.
 */
package com.ixranix.android.reco99fm.myMusic

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.getAnalyticsBaseBundle
import com.ixranix.android.reco99fm.general.extensions.playOneTracks
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSource
import com.ixranix.android.reco99fm.music.view.ShowAllActivity
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewState
import com.facebook.shimmer.ShimmerFrameLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class MyMusicFragment : EcoProBaseFragment<MyMusicViewModel>() {

    /**
     * Playlists keyed by subcategory originalId; getMoodSubcategoryPlaylists checks this map
     * before asking the view model.
     */
    private var moodsPlaylistsMap: HashMap<String, List<PlaylistItemResponse>> = hashMapOf()
    /**
     * Created in initSubcategories during MainIsReady handling, which runs before initCategories,
     * so category clicks always find it initialised.
     */
    lateinit var subCategoriesAdapter: SubCategoriesAdapter
    private lateinit var moodsAdapter: CarouselAdapter
    /**
     * Replaced by a new adapter on every initCategories call, first for the placeholders and again
     * when real moods arrive.
     */
    lateinit var categoriesAdapter: CategoriesAdapter
    /**
     * Holds only the ticker of the current insertWithAnimation run; cleared before a new run
     * starts and once every item has been added.
     */
    val mDisposables = CompositeDisposable()
    private lateinit var partOfTheDayAdapter: CarouselAdapter
    /**
     * Taken from the activity's ViewModel store, so its LiveData is the same instance the host
     * activity posts to and observes.
     */
    lateinit var mActivityViewModel: MainViewModel

    override fun initView(mRootView: ViewGroup) {

        fireEvent(this, getAnalyticsName())

        mActivityViewModel = ViewModelProviders.of(requireActivity())
            .get(MainViewModel::class.java)

        // Must run before MainIsReady is handled, because initPartOfTheDay and setSubmoodData use
        // the lateinit adapters created here.
        prepareAdapters()

        // A successful like, from whatever screen triggered it, refreshes the liked carousel.
        mActivityViewModel.playingLiveData.observe(this, Observer {
            if (it is PlayingViewState.LikeSuccess) {
                mViewModel.getLiked()
            }
        })

        Log.d("mainIsReady", "observing activity LiveData")

        mActivityViewModel.liveData.observe(this, Observer {

            Log.d("mainIsReady", "observingLiveData: $it")

            when (it) {
                is MainViewState.MainIsReady -> {
                    Log.d("mainIsReady", "mainIsReady")
                    initSubcategories()
                    initPartOfTheDay()
                    initMoods()
                    initCategories(getCategoriesPlaceholder())
                    mViewModel.initData()
                }
                is MainViewState.PlayerReady -> {
                    // Each PlayerReady adds one more observer on the player LiveData; Playing and
                    // NewContent both lead to enablePlayerMode, and other player states are
                    // ignored.
                    it.playerLiveData.observe(this, Observer {
                        if (it is PlayerState.Playing) {
                            enablePlayerMode()
                        } else if (it is PlayerState.NewContent) {
                            enablePlayerMode()
                        }
                    })
                }
                is MainViewState.TopScroll -> {
                    // Scrolls to the top only when the reported currentItem is 0; any other value
                    // leaves the scroll position unchanged.
                    if (it.currentItem == 0) {
                        requireView().findViewById<ScrollView>(R.id.scroll_container)
                            .fullScroll(View.FOCUS_UP)
                    }
                }
            }
        })

        // Maps each MyMusicViewState to the section it fills; states not listed here are ignored.
        mViewModel.mLiveData.observe(this, Observer {
            when (it) {
                is MyMusicViewState.Error -> {
                    // The dialog shows the message carried by the error state under a fixed title
                    // and image.
                    GeneralDialog.newInstance(
                        title = getString(R.string.oops),
                        message = it.message,
                        image = R.drawable.ic_sad_bunny
                    ).show(childFragmentManager, "")
                }
                is MyMusicViewState.ListenedTo -> {
                    initLastHeard(it.listenedTo, it.isInitial)
                }
                is MyMusicViewState.Liked -> {
                    initLiked(it.liked, it.isInitial)
                }
                is MyMusicViewState.DayTime -> {
                    initDayTime(it.dayTime)
                }
                is MyMusicViewState.SubMoodFetched -> {
                    // Carries the fetched playlists together with the subcategory id and title,
                    // which setSubmoodData needs for its show-all link.
                    setSubmoodData(it.items, it.originalId, it.title)
                }
                is MyMusicViewState.Moods -> {
                    // Real moods replace the placeholder categories through a freshly built
                    // adapter.
                    initCategories(it.moods.items)
                }
                is MyMusicViewState.Loading -> {
                    // Only starts the shimmer; initDayTime is where it is stopped and hidden.
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
                        .startShimmer()
                }
            }
        })
    }

    private fun prepareAdapters() {
        requireView().findViewById<RecyclerView>(R.id.part_of_day_recycler).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        partOfTheDayAdapter = CarouselAdapter()
        requireView().findViewById<RecyclerView>(R.id.part_of_day_recycler).adapter =
            partOfTheDayAdapter
        requireView().findViewById<RecyclerView>(R.id.mood_recycler).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        moodsAdapter = CarouselAdapter()
        requireView().findViewById<RecyclerView>(R.id.mood_recycler).adapter =
            moodsAdapter
    }

    /**
     * Three placeholder entries shown while categories load; initCategories marks them enabled
     * like real entries.
     */
    private fun getCategoriesPlaceholder(): ArrayList<OneTrackCategoryResponse> {
        var list = arrayListOf<OneTrackCategoryResponse>()
        list.add(OneTrackCategoryResponse(true))
        list.add(OneTrackCategoryResponse(true))
        list.add(OneTrackCategoryResponse(true))
        return list
    }

    /**
     * Requests personal data on every resume, not only on first creation, so returning to this
     * screen triggers a new request.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.getPersonal()
    }

    /**
     * The loading ghost and shimmer are hidden before the null check, so a null day-time item
     * still ends the loading look and then hides the whole section.
     */
    private fun initDayTime(dayTime: DayTimeResponse) {

        requireView().findViewById<ImageView>(R.id.sentence_ghost).visibility = GONE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).visibility =
            GONE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()

        var items = arrayListOf<CarouselItem>()

        if (dayTime.item == null) {
            requireView().findViewById<RecyclerView>(R.id.part_of_day_recycler).visibility = GONE
            requireView().findViewById<RelativeLayout>(R.id.titles_container).visibility = GONE
            return
        }

        // Each playlist contributes its carouselItem in server order; this list is also the
        // playback queue for taps in this carousel.
        for (oneTrackResponse in dayTime.item?.playlists!!) {
            items.add(oneTrackResponse.carouselItem)
        }

        // The welcome title goes on one line; the subtitle view joins the item's title and
        // subTitle with a line break between them.
        requireView().findViewById<TextView>(R.id.main_title).text =
            dayTime.item?.welcomeTitle

        requireView().findViewById<TextView>(R.id.main_subtitle).text =
            "${dayTime.item?.title}\n${dayTime.item?.subTitle}"

        // The listener captures this call's items, so a tap plays from the list built here even if
        // the adapter is later refilled.
        partOfTheDayAdapter.carouselItemClickListener =
            object : CarouselAdapter.CarouselItemClickListener {
                override fun onItemClick(carouselItem: CarouselItem, transitionView: ImageView) {
                    fireEvent(
                        this@MyMusicFragment,
                        getString(R.string.carrousel_hourly),
                        bundle = carouselItem.oneTrackMediaContent.getAnalyticsBaseBundle()
                    )
                    playOneTracks(
                        items,
                        carouselItem,
                        requireActivity(),
                        transitionView
                    )
                }
            }

        // Clearing first removes the three placeholders before the real items are added.
        partOfTheDayAdapter.clear()
        partOfTheDayAdapter.update(items)
    }

    /**
     * Shows the recently heard carousel and hands it the tap listener, the items, the LISTENED
     * content type, its title and the initial flag. The shared tabCarouselListener then handles
     * show-all and tab taps.
     */
    private fun initLastHeard(listenedTo: ArrayList<CarouselItem>, initial: Boolean) {
        requireView().findViewById<MusicCarousel>(R.id.last_heard_carousel).visibility =
                View.VISIBLE
        requireView().findViewById<MusicCarousel>(R.id.last_heard_carousel)
            .setupAdapter(object : CarouselAdapter.CarouselItemClickListener{
                override fun onItemClick(carouselItem: CarouselItem, transitionView: ImageView) {
                    fireEvent(this@MyMusicFragment, getString(R.string.carrousel_last_heard),
                        bundle = carouselItem.oneTrackMediaContent.getAnalyticsBaseBundle())
                    playOneTracks(
                        listenedTo,
                        carouselItem,
                        requireActivity(),
                        transitionView
                    )
                }
            },
            listenedTo,
                ShowAllActivity.LISTENED,
                getString(R.string.last_heard),
                initial
        )

        // The same listener serves both personal carousels; onShowAll tells them apart by content
        // type.
        requireView().findViewById<MusicCarousel>(R.id.last_heard_carousel).mCarouselListener =
            tabCarouselListener
    }

    private fun initLiked(likedItems: ArrayList<CarouselItem>, initial: Boolean) {
        requireView().findViewById<MusicCarousel>(R.id.liked_carousel).visibility = View.VISIBLE
        requireView().findViewById<MusicCarousel>(R.id.liked_carousel)
            .setupAdapter(object : CarouselAdapter.CarouselItemClickListener{
                override fun onItemClick(carouselItem: CarouselItem, transitionView: ImageView) {
                    fireEvent(this@MyMusicFragment, getString(R.string.carrousel_favorites),
                        bundle = carouselItem.oneTrackMediaContent.getAnalyticsBaseBundle())
                    playOneTracks(
                        likedItems,
                        carouselItem,
                        requireActivity(),
                        transitionView
                    )
                }
            },
                likedItems,
                ShowAllActivity.LIKED, getString(R.string.liked_music),
                initial
            )
        // Same wiring as last heard, with LIKED as the content type, so show-all logs the
        // favorites event.
        requireView().findViewById<MusicCarousel>(R.id.liked_carousel).mCarouselListener =
            tabCarouselListener

        // After setup, passes the carousel whether the user is anonymous, plus the text for having
        // no likes.
        requireView().findViewById<MusicCarousel>(R.id.liked_carousel).toggleAnonymousAvailability(
                mViewModel.isAnonymous(),
                getString(R.string.havent_liked),
                requireActivity())

    }

    /**
     * Mood playlists start hidden and appear only once a subcategory is picked.
     */
    private fun initMoods() {
        toggleMoods(false)
    }

    /**
     * Every category starts enabled. A click keeps only the matching originalId enabled: picking
     * "b" among "a", "b", "c" leaves only "b" enabled. The click then shows the subcategory row,
     * hides the mood carousel and show-all link until a subcategory is chosen, loads the clicked
     * category's subs, scrolls the categories title to the top and logs the category id.
     */
    private fun initCategories(categoryResponses: ArrayList<OneTrackCategoryResponse>) {
        for (category in categoryResponses) category.isEnabled = true
        requireView().findViewById<TextView>(R.id.categories_title).visibility = VISIBLE
        requireView().findViewById<RecyclerView>(R.id.categories_recycler).layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        categoriesAdapter = CategoriesAdapter(object : CategoriesAdapter.CategoryClickListener {
            override fun onCategoryClick(category: OneTrackCategoryResponse) {
                for (cat in categoryResponses) {
                    cat.isEnabled = cat.originalId == category.originalId
                }
                categoriesAdapter.update(categoryResponses)

                requireView().findViewById<RecyclerView>(R.id.subcategories_recycler).visibility =
                    VISIBLE

                requireView().findViewById<TextView>(R.id.subcategories_title).visibility = VISIBLE

                toggleMoods(false)

                requireView().findViewById<TextView>(R.id.show_all_moods).visibility =
                    GONE
                // setSubsEnabled runs on the category before its subs reach the adapter; clear
                // then update drops the previously chosen category's subs.
                category.setSubsEnabled()
                subCategoriesAdapter.clear()
                subCategoriesAdapter.update(category.subs)
                requireView().findViewById<ScrollView>(R.id.scroll_container)
                    .smoothScrollTo(
                        0,
                        requireView().findViewById<TextView>(
                            R.id.categories_title
                        ).top
                    )

                val bundle = Bundle()
                bundle.putString(getString(R.string.category_id), category.originalId)
                fireEvent(
                    this@MyMusicFragment,
                    getString(R.string.carrousel_moods),
                    bundle
                )
            }
        })
        requireView().findViewById<RecyclerView>(R.id.categories_recycler).adapter =
            categoriesAdapter
        categoriesAdapter.clear()
        categoriesAdapter.update(categoryResponses)
    }

    /**
     * The subcategory row stays hidden until a category is clicked. A subcategory click applies
     * the same single-selection rule over the adapter's data, puts its description in the mood
     * title, shows the moods section, loads its playlists and logs its id.
     */
    private fun initSubcategories() {
        requireView().findViewById<RecyclerView>(R.id.subcategories_recycler).layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.subcategories_recycler).visibility = GONE
        requireView().findViewById<TextView>(R.id.subcategories_title).visibility = GONE
        subCategoriesAdapter = SubCategoriesAdapter(object : SubCategoriesAdapter.SubCategoryClickListener {
                override fun onSubCategoryClick(subCategory: SubcategoryResponse) {
                    val data = subCategoriesAdapter.data
                    for (datum in data) {
                        datum.isEnabled = datum.originalId == subCategory.originalId
                    }
                    subCategoriesAdapter.update(data)
                    requireView().findViewById<TextView>(R.id.mood_title).text = subCategory.description
                    toggleMoods(true)
                    getMoodSubcategoryPlaylists(subCategory)

                    val bundle = Bundle()
                    bundle.putString(getString(R.string.subcategory_id), subCategory.originalId)
                    fireEvent(
                        this@MyMusicFragment,
                        getString(R.string.carrousel_sub_moods),
                        bundle
                    )
                }
            })
        requireView().findViewById<RecyclerView>(R.id.subcategories_recycler).adapter =
            subCategoriesAdapter
    }

    /**
     * With a stored entry, that list is shown straight away without clearing the carousel or
     * calling the view model. Otherwise the carousel is emptied and the view model is asked; its
     * answer returns as SubMoodFetched and reaches setSubmoodData.
     */
    private fun getMoodSubcategoryPlaylists(subCategory: SubcategoryResponse) {
        if (moodsPlaylistsMap.containsKey(subCategory.originalId)) {
            moodsPlaylistsMap[subCategory.originalId]?.let {
                setSubmoodData(
                    it, subCategory.originalId,
                    subCategory.title
                )
            }
            return
        }
        moodsAdapter.clear()
        mViewModel.getSubmoodPlaylists(
            subCategory
        )
    }

    /**
     * Converts the playlists to carousel items and hands them to the animated insert. It also
     * points show-all at the BY_CATEGORY list with MOODS paging for this id and title.
     */
    private fun setSubmoodData(playlists: List<PlaylistItemResponse>, originalId: String, title: String) {
        val moodsList = ArrayList<CarouselItem>()
        for (oneTrackResponse in playlists) {
            moodsList.add(oneTrackResponse.carouselItem)
        }
        moodsAdapter.carouselItemClickListener = object : CarouselAdapter.CarouselItemClickListener{
            override fun onItemClick(carouselItem: CarouselItem, transitionView: ImageView) {
                fireEvent(
                    this@MyMusicFragment,
                    getString(R.string.carrousel_sub_moods_music),
                    bundle = carouselItem.oneTrackMediaContent.getAnalyticsBaseBundle()
                )
                // The queue is read from moodsAdapter.data at tap time, so a tap during the insert
                // animation plays only the items added so far.
                playOneTracks(
                    moodsAdapter.data,
                    carouselItem,
                    requireActivity(),
                    transitionView
                )
            }
        }
        insertWithAnimation(moodsList)
        requireView().findViewById<TextView>(R.id.show_all_moods).setOnClickListener {
            fireEvent(this@MyMusicFragment, getString(R.string.show_all_sub_moods_music))
            NavigationUtils.showAll(
                requireActivity(),
                ShowAllActivity.BY_CATEGORY,
                originalId,
                title,
                PlaylistsDataSource.PagingType.MOODS
            )
        }
        // Brings the subcategory title to the top so the new playlists are in view.
        requireView().findViewById<ScrollView>(R.id.scroll_container)
            .smoothScrollTo(
                0, requireView().findViewById<TextView>(R.id.subcategories_title).top
            )

        // The show-all link appears only with eight or more playlists: seven hide it, eight show
        // it.
        requireView().findViewById<TextView>(R.id.show_all_moods)
            .visibility = if (moodsList.size < 8) {
                GONE
            } else {
                VISIBLE
            }
    }

    /**
     * Shared by the recently heard and liked carousels. Show-all logs the last-heard event for
     * LISTENED and the favorites event for any other type before opening the personal list.
     */
    val tabCarouselListener = object : MusicCarousel.CarouselListener{
        override fun onShowAll(contentType: String, title: String) {
            fireEvent(this@MyMusicFragment, getString(if (contentType == ShowAllActivity.LISTENED) R.string.show_all_last_heard else R.string.show_all_favorites))
            NavigationUtils.showAllPersonal(
                requireActivity(),
                contentType, title
            )
        }

        // A tab tap opens the blocked-feature dialog; only approval acts, posting GoToConversion
        // to the activity LiveData for the activity to handle.
        override fun onTabClicked(carouselTab: MusicCarousel.CarouselTab) {
            val dialog = GeneralDialog.newInstance(
                title = getString(R.string.blocked_feature),
                message = getString(R.string.in_order_to_enhance),
                image = R.drawable.blocked_feature_pro,
                actionText = getString(R.string.choose_pro),
                showNotRightNow = true
            )
            dialog.setOnDismissListener(object: GeneralDialog.OnDismissListener{
                override fun onDialogApprove() {
                    mActivityViewModel.liveData.postValue(MainViewState.GoToConversion)
                }
            })
            dialog.show(childFragmentManager, "show")
        }
    }

    // Adds the items to the moods carousel one by one, every 200 ms
    fun insertWithAnimation(items: List<CarouselItem>) {
        // Clearing both the adapter and the old subscription stops an earlier run from adding its
        // items into this new list.
        moodsAdapter.clear()
        mDisposables.clear()
        // The interval emits 0 at once and then one tick per 200 ms on the main thread; tick t
        // adds items[t]. With three items they land at 0, 200 and 400 ms, and the tick at 600 ms
        // equals the size and disposes the ticker. An empty list is disposed on the very first
        // tick.
        Observable.interval(
            0,
            200,
            TimeUnit.MILLISECONDS,
            AndroidSchedulers.mainThread()
        )
            .subscribe(object : io.reactivex.Observer<Long> {
                override fun onComplete() {
                }

                override fun onError(e: Throwable) {
                }

                override fun onNext(t: Long) {
                    if (items.size == t.toInt()) {
                        mDisposables.clear()
                        return
                    }
                    moodsAdapter.update(items[t.toInt()])
                }

                override fun onSubscribe(d: Disposable) {
                    // Keeping the disposable here is what lets onNext and the next
                    // insertWithAnimation call stop this ticker.
                    mDisposables.add(d)
                }

            })
    }

    /**
     * The mood recycler, its title and the divider are always shown or hidden together.
     */
    fun toggleMoods(show: Boolean) {
        requireView().findViewById<RecyclerView>(R.id.mood_recycler).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.mood_title).visibility =
            if (show) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.divider).visibility =
            if (show) View.VISIBLE else View.GONE
    }

    override fun getLayout(): Int {
        return R.layout.my_music_layout
    }

    override fun getViewModelClass(): Class<MyMusicViewModel> {
        return MyMusicViewModel::class.java
    }

    override fun getAnalyticsName(): String = "tab_my_music"

    /**
     * Three placeholder items fill the time-of-day carousel until a DayTime state replaces them.
     */
    private fun initPartOfTheDay() {
        val list = arrayListOf<CarouselItem>()
        list.add(
            CarouselItem(isPlaceholder = true)
        )
        list.add(
            CarouselItem(isPlaceholder = true)
        )
        list.add(
            CarouselItem(isPlaceholder = true)
        )

        partOfTheDayAdapter.clear()
        partOfTheDayAdapter.update(list)

    }

    /**
     * Sets 100 dp of bottom padding only while the padding is zero, so later Playing or NewContent
     * states leave an existing padding untouched.
     */
    fun enablePlayerMode() {
        if (requireView().findViewById<ScrollView>(R.id.scroll_container).paddingBottom == 0) {
            requireView().findViewById<ScrollView>(R.id.scroll_container).setPadding(
                0, 0, 0, requireActivity().convertDpToPixel(100F).toInt()
            )
        }
    }
}
