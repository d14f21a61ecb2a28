/*
 * Builds the music screen from two view models. The fragment's own MusicViewModel sends one state
 * per section: hits, decade hits and a third promotion carousel (each drawn by
 * attachItemsAndCarousel), genre chips, specials, a genre's playlists, or an error. The
 * activity-scoped MainViewModel supplies player and scroll-to-top events. Tapping a genre chip
 * goes through setGenresPlaylistsData, which draws from genresPlaylistsMap or asks the view model,
 * whose GenreData reply reaches setGenrePlaylists. initView must build both recyclers before it
 * calls getPromotions.
 */
package com.ixranix.android.reco99fm.music.view

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import com.ixranix.android.reco99fm.general.extensions.getCarouselItems
import com.ixranix.android.reco99fm.general.extensions.playOneTracks
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.music.adapter.GenresAdapter
import com.ixranix.android.reco99fm.music.adapter.SpecialsAdapter
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSource
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewModel
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewState
import com.ixranix.android.reco99fm.myMusic.CarouselAdapter
import com.ixranix.android.reco99fm.myMusic.CarouselItem
import com.ixranix.android.reco99fm.myMusic.MusicCarousel
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse

class MusicFragment : EcoProBaseFragment<MusicViewModel>() {

    /**
     * Scoped to the activity, so it is the same instance the activity and its other fragments use;
     * it is assigned at the start of initView.
     */
    private lateinit var mActivityViewModel: MainViewModel
    /**
     * Assigned in setupGenresRecycler. Any use before initView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var genresAdapter: GenresAdapter
    /**
     * Keyed by a genre's originalId. setGenresPlaylistsData reads it so that a hit can skip the
     * view model request.
     */
    private val genresPlaylistsMap = HashMap<String, ArrayList<CarouselItem>>() // temp memory cache
    /**
     * Assigned in setupSpecialsRecycler, with the same lateinit rule as genresAdapter.
     */
    private lateinit var specialsAdapter: SpecialsAdapter

    override fun getViewModelClass(): Class<MusicViewModel> {
        return MusicViewModel::class.java
    }

    override fun getLayout(): Int {
        return R.layout.music_layout
    }

    override fun getAnalyticsName(): String {
        return getString(R.string.music_event)
    }

    override fun initView(mRootView: ViewGroup) {
        // Passing requireActivity() to ViewModelProviders returns the activity's existing
        // MainViewModel rather than a new one for this fragment.
        mActivityViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        // Each MusicViewState subtype updates only its own section, so states can arrive in any
        // order.
        mViewModel?.mLiveData?.observe(this, Observer {
            when (it) {
                is MusicViewState.Hits -> {
                    // it.id is the promotion category id that the carousel's show-all button
                    // opens.
                    attachItemsAndCarousel(it.hits, requireView().findViewById(R.id.hits_carousel),
                        it.id, getString(R.string.hits),
                        getString(R.string.hits_from_israel_abroad), getString(R.string.carrousel_hits), getString(R.string.show_all_hits))
                }

                is MusicViewState.Genres -> {
                    // Clearing first replaces the three placeholders, or an earlier list, instead
                    // of appending to them.
                    genresAdapter.clear()
                    genresAdapter.update(it.genres)
                    // Show-all appears only from 8 genres up; for example, 7 genres gives GONE and
                    // 8 gives VISIBLE.
                    requireView().findViewById<TextView>(R.id.genres_show_all).visibility =
                        if (it.genres.size < 8) View.GONE else View.VISIBLE
                }

                is MusicViewState.Specials -> {
                    specialsAdapter.clear()
                    specialsAdapter.update(it.items)
                    requireView().findViewById<TextView>(R.id.specials_show_all).visibility =
                        if (it.items.size < 8) View.GONE else View.VISIBLE
                }

                is MusicViewState.BoazCohen -> {
                    // This follows the same path as Hits, using its own view, strings and
                    // analytics event names.
                    attachItemsAndCarousel(
                        it.boazCohens,
                        requireView().findViewById(R.id.boaz_cohen),
                        it.id,
                        getString(R.string.boaz_cohen),
                        getString(R.string.music_edited_by_boaz_cohen),
                        getString(R.string.carrousel_boaz_cohen),
                        getString(R.string.show_all_boaz_cohen)
                    )
                }

                is MusicViewState.GenreData -> {
                    // it.category is the genre that was requested, so the carousel title and the
                    // show-all target match the data being drawn.
                    setGenrePlaylists(it.t.items.getCarouselItems(), it.category)
                }

                is MusicViewState.Loading -> {
                }

                is MusicViewState.Error -> {
                    // The dialog is shown with an empty tag, so a second error adds a second
                    // dialog.
                    GeneralDialog.newInstance(getString(R.string.oops), it.message, R.drawable.ic_sad_bunny)
                        .show(childFragmentManager, "")
                }

                is MusicViewState.HitsDecade -> {
                    // The state's title serves as both the carousel title and the show-all page
                    // title.
                    attachItemsAndCarousel(it.hitsDecade, requireView().findViewById(R.id.new_carousel), it.id, it.title, it.title, getString(R.string.carrousel_new), getString(R.string.show_all_new))
                }
            }
        })

        mActivityViewModel.liveData.observe(this, Observer {
            when (it) {
                is MainViewState.PlayerReady -> {
                    // Both Playing and NewContent add the bottom padding; any other player state
                    // leaves the padding as it is.
                    it.playerLiveData.observe(this, Observer {
                        if (it is PlayerState.Playing) {
                            enablePlayerMode()
                        } else if (it is PlayerState.NewContent) {
                            enablePlayerMode()
                        }
                    })
                }
                is MainViewState.TopScroll -> {
                    // Only currentItem 1 scrolls this screen to the top; every other value is
                    // ignored.
                    if (it.currentItem == 1) {
                        requireView().findViewById<ScrollView>(R.id.scroll_container).fullScroll(View.FOCUS_UP)
                    }
                }
                else -> {
                    // do nothing
                }
            }
        })

        // The adapters are created here, after the observers are registered but before
        // getPromotions asks for the data that those observers feed into them.
        setupGenresRecycler()
        setupSpecialsRecycler()
        mViewModel?.getPromotions()
    }

    /**
     * Three empty entries marked isPlaceholder fill the genre row until the first Genres state
     * replaces them.
     */
    private fun getGenresPlaceholder(): ArrayList<PromotionsCategoriesResponse> {
        val genres = ArrayList<PromotionsCategoriesResponse>()
        genres.add(PromotionsCategoriesResponse().apply {
            isPlaceholder = true
        })
        genres.add(PromotionsCategoriesResponse().apply {
            isPlaceholder = true
        })
        genres.add(PromotionsCategoriesResponse().apply {
            isPlaceholder = true
        })

        return genres
    }

    private fun setupGenresRecycler() {

        requireView().findViewById<RecyclerView>(R.id.genres_recycler).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        genresAdapter =
            GenresAdapter(object : GenresAdapter.GenreClickListener {
                override fun onGenreClick(t: PromotionsCategoriesResponse) {
                    // Exactly the chips whose originalId equals the tapped chip's become enabled,
                    // and all others are disabled. The same list is then submitted again so the
                    // highlight redraws.
                    genresAdapter.data.forEach {
                        it.isEnabled = t.originalId == it.originalId
                    }
                    genresAdapter.update(genresAdapter.data)
                    // The list is updated before loading, so the highlight changes even while the
                    // playlists are still pending.
                    setGenresPlaylistsData(t)
                }
            })

        requireView().findViewById<RecyclerView>(R.id.genres_recycler).adapter = genresAdapter

        genresAdapter.clear()
        genresAdapter.update(getGenresPlaceholder())

        requireView().findViewById<TextView>(R.id.genres_show_all).setOnClickListener {
            NavigationUtils.showAllCategories(requireActivity(), getString(R.string.all_genres), MusicViewModel.GENRES_ID)
        }
    }

    private fun setGenresPlaylistsData(t: PromotionsCategoriesResponse) {
        // The carousel's title and empty text are set to the new genre before its items arrive, so
        // a placeholder or empty state already names that genre.
        setGenreMetadata(t)
        fireGenreEvent(t)

        // A cached genre is drawn at once. Otherwise the carousel shows placeholders until the
        // view model posts a GenreData state, which the observer in initView draws.
        if (genresPlaylistsMap.containsKey(t.originalId)) {
            // The elvis fallback only satisfies the nullable map lookup, because containsKey was
            // checked just above.
            setGenrePlaylists(genresPlaylistsMap[t.originalId] ?: ArrayList(), t)
        } else {
            requireView().findViewById<MusicCarousel>(R.id.genres_carousel)
                .attachPlaceholders()
            mViewModel?.getPlaylistByCategory(t)
        }
    }

    /**
     * A new adapter and a new listener are built on every call, and they capture this genre's
     * carouselItems and t. Without this rebuild, item taps and show-all would still act on the
     * previous genre.
     */
    private fun setGenrePlaylists(
        carouselItems: ArrayList<CarouselItem>,
        t: PromotionsCategoriesResponse
    ) {

        val mCarousel = this.requireView().findViewById<MusicCarousel>(R.id.genres_carousel)

        mCarousel.setupAdapter(object : CarouselAdapter.CarouselItemClickListener {
            override fun onItemClick(carouselItem: CarouselItem, item_image: ImageView) {
                fireEvent(
                    this@MusicFragment,
                    getString(R.string.carrousel_genre_playlist),
                    carouselItem.oneTrackMediaContent.getAnalyticsBaseBundle()
                )
                // The whole carousel list is passed along with the tapped item, not the tapped
                // item alone.
                playOneTracks(carouselItems,
                    carouselItem, requireActivity(), item_image
                )
            }
        }, carouselItems, "listened", t.nameHe)

        requireView().findViewById<MusicCarousel>(R.id.genres_carousel)
            .mCarouselListener = object : MusicCarousel.CarouselListener {
                // The title comes from the carousel. This genre path pages with REGULAR_CATEGORY,
                // whereas attachItemsAndCarousel uses PROMOTION_CATEGORY.
                override fun onShowAll(contentType: String, title: String) {
                    val bundle = Bundle()
                    bundle.putString(getString(R.string.genre_id), t.originalId)
                    fireEvent(this@MusicFragment, getString(R.string.carrousel_genre_show_all), bundle)


                    NavigationUtils.showAll(
                        requireActivity(),
                        ShowAllActivity.BY_CATEGORY,
                        t.originalId,
                        title,
                        PlaylistsDataSource.PagingType.REGULAR_CATEGORY
                    )
                }

                override fun onTabClicked(carouselTab: MusicCarousel.CarouselTab) {
                }
            }
    }

    /**
     * This event logs only the genre's originalId, once for each chip tap, whether the data came
     * from the cache or from a request.
     */
    private fun fireGenreEvent(t: PromotionsCategoriesResponse) {
        val bundle = Bundle()
        bundle.putString(getString(R.string.genre_id), t.originalId)
        fireEvent(this@MusicFragment, getString(R.string.carrousel_genre), bundle)
    }

    private fun setGenreMetadata(t: PromotionsCategoriesResponse) {
        // The 200 ms delay lets the carousel, made visible just below, be laid out first, so the
        // title's top is read after layout rather than before it. A view destroyed by then is not
        // scrolled.
        Handler().postDelayed({
            view?.run { findViewById<ScrollView>(R.id.scroll_container).smoothScrollTo(0, findViewById<TextView>(R.id.genres_carousel_title).top) }
        }, 200L)
        // The carousel becomes visible here, which is what the delayed scroll above waits to be
        // laid out.
        requireView().findViewById<MusicCarousel>(R.id.genres_carousel).visibility =
            View.VISIBLE
        // This text appears only when the genre has no items, and it names the genre through the
        // no_content_for format string.
        requireView().findViewById<MusicCarousel>(R.id.genres_carousel)
            .findViewById<TextView>(R.id.empty_layout_title).text =
            getString(R.string.no_content_for, t.nameHe)

        requireView().findViewById<MusicCarousel>(R.id.genres_carousel)
            .findViewById<TextView>(R.id.carousel_title).text = t.nameHe
    }

    private fun setupSpecialsRecycler() {
        requireView().findViewById<RecyclerView>(R.id.specials_recycler).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // Tapping a special opens its category page directly; unlike genres, specials have no
        // inline carousel.
        specialsAdapter = SpecialsAdapter(object : SpecialsAdapter.SpecialClickListener {
            override fun onSpecialClick(t: PromotionsCategoriesResponse) {
                val bundle = Bundle()
                bundle.putString(getString(R.string.special_id), t.originalId)
                fireEvent(this@MusicFragment, getString(R.string.carrousel_specials), bundle)
                // The special's nameHe serves as the page title, and paging uses REGULAR_CATEGORY,
                // the same as genres.
                NavigationUtils.showAll(requireActivity(), ShowAllActivity.BY_CATEGORY, t.originalId, t.nameHe, PlaylistsDataSource.PagingType.REGULAR_CATEGORY)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.specials_recycler).adapter = specialsAdapter

        requireView().findViewById<TextView>(R.id.specials_show_all).setOnClickListener {
            // This event is sent without a bundle, because the button is not tied to a single
            // special.
            fireEvent(this, getString(R.string.show_all_specials))
            NavigationUtils.showAllCategories(requireActivity(), getString(R.string.all_specials), MusicViewModel.SPECIALS_ID)
        }
    }

    /**
     * This method is shared by the hits, decade and third promotion carousels. Each call replaces
     * the carousel's listener and adapter, so a repeated state rebinds to the newest items and id.
     */
    private fun attachItemsAndCarousel(items: ArrayList<CarouselItem>,
                                       carousel: MusicCarousel,
                                       id: String,
                                       title: String,
                                       description: String,
                                       eventName: String,
                                       showAllEventName: String) {

        // The title is written only when it differs from the current text, which avoids needless
        // resets on repeated states.
        if(title != carousel.findViewById<TextView>(R.id.carousel_title).text) {
            carousel.findViewById<TextView>(R.id.carousel_title).text = title
        }

        carousel.mCarouselListener = object : MusicCarousel.CarouselListener {
            override fun onShowAll(contentType: String, s: String) {
                fireEvent(
                    this@MusicFragment,
                    showAllEventName
                )
                // The description, not the carousel title, becomes the show-all page title. The
                // Hits state passes a longer string here.
                NavigationUtils.showAll(
                    requireActivity(),
                    ShowAllActivity.BY_CATEGORY,
                    id,
                    description,
                    PlaylistsDataSource.PagingType.PROMOTION_CATEGORY
                )
            }

            override fun onTabClicked(carouselTab: MusicCarousel.CarouselTab) {
            }
        }
        carousel.setupAdapter(object : CarouselAdapter.CarouselItemClickListener {
            override fun onItemClick(carouselItem: CarouselItem, item_image: ImageView) {
                fireEvent(
                    this@MusicFragment,
                    eventName,
                    carouselItem.oneTrackMediaContent.getAnalyticsBaseBundle()
                )
                // Playback receives this call's items list, which the closure captured, not
                // whatever the carousel shows later.
                playOneTracks(items, carouselItem, requireActivity(), item_image)
            }
        }, items, "listened", title)
    }

    /**
     * This is called for every Playing or NewContent state. The paddingBottom check applies the
     * padding only once, and setPadding also sets the left, top and right padding to 0.
     */
    fun enablePlayerMode() {
        if (requireView().findViewById<ScrollView>(R.id.scroll_container).paddingBottom == 0) {
            // The 100 dp value is converted to pixels for the current screen density so that the
            // end of the list is not covered.
            requireView().findViewById<ScrollView>(R.id.scroll_container).setPadding(0, 0, 0, requireActivity().convertDpToPixel(100f).toInt())
        }
    }
}
