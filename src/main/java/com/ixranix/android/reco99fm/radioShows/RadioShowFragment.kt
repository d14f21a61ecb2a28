package com.ixranix.android.reco99fm.radioShows

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.view.RxView
import com.whiteelephant.monthpicker.MonthPickerDialog
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Screen for one radio show: a header filled from a category over a collapsing app bar, two
 * ProgramsListFragment tabs (full shows and selected parts) in a ViewPager, and a text search box
 * and a month picker. Both the search box and the picker push filters into both tab fragments.
 * Subclasses can override setupTabbedPager to build the pager differently.
 */
@Suppress("PrivatePropertyName")
open class RadioShowFragment : EcoProBaseFragment<RadioShowViewModel>() {

    /**
     * Filled in setupTabbedPager. performSearch, performDateSearch and the TopScroll handler index
     * it by FULL_SHOWS_POSITION and SELECTED_PARTS_POSITION and cast each item to
     * ProgramsListFragment, so the pages must be added in that order and be of that type.
     */
    protected lateinit var pagerAdapter: PagerAdapter

    /**
     * Collects the RxView click subscriptions created in initView and setupSearch.
     */
    val mDisposables = CompositeDisposable()
    /**
     * The last collapse state seen by the app-bar offset listener, so the collapse and expand
     * animations run only when the state changes, not on every offset event.
     */
    private var isCollapsed = false
    /**
     * Category ids added to the full-shows and selected-parts filters when a text or date search
     * is active. ARCHIVE_ID also picks the category whose data setupCategoryData shows in the
     * header.
     */
    private val ARCHIVE_ID = "1"
    private val SELECTED_PARTS_ARCHIVE_ID = "2"
    /**
     * Compared with MainViewState.TopScroll.currentItem to decide whether a scroll-to-top request
     * concerns this screen.
     */
    private val RADIO_SHOW_POSITION = 3
    /**
     * Page indices in pagerAdapter that follow the order of the addFragment calls in
     * setupTabbedPager: full shows first, then selected parts.
     */
    private var FULL_SHOWS_POSITION = 0
    protected val SELECTED_PARTS_POSITION = 1

    /**
     * Set in initView; supplies the picker's starting year and month while none has been chosen.
     */
    private lateinit var mCurrentCalendar: Calendar
    /**
     * Last year and month chosen in the picker, with 0 and -1 meaning none chosen; clearDateSearch
     * restores those values. The month is zero-based, as it goes straight into Calendar.MONTH.
     */
    private var mCurrentYear: Int = 0
    private var mCurrentMonth: Int = -1

    /**
     * Values stored in the tags of search_image and calendar_image; the click handlers read the
     * tag to choose between starting a search and cancelling one.
     */
    private val SEARCH_CLEAR = "search_clear"
    private val SEARCH_FILLED = "search_filled"
    private val DATE_SEARCH_FILLED = "date_search_filled"
    private val DATE_SEARCH_CLEAR = "date_search_clear"

    /**
     * Earliest year the month picker offers.
     */
    private val SHOWS_MIN_YEAR = 2010

    /**
     * Tags given to the two list pages, and the category ids each page loads while no search is
     * active.
     */
    companion object {
        const val FULL_SHOWS = "תכניות מלאות"
        const val SELECTED_PARTS = "קטעים נבחרים"
        const val FULL_PROGRAMS_ID = "8"
        const val SELECTED_PARTS_ID = "12"
    }

    override fun getViewModelClass() = RadioShowViewModel::class.java

    override fun getAnalyticsName() = getString(R.string.tal_and_aviad_event)

    /**
     * Uses requireView() throughout, so it must run after the root view exists. The MainViewModel
     * observer is registered after setupTabbedPager because its TopScroll branch reads the
     * lateinit pagerAdapter.
     */
    override fun initView(mRootView: ViewGroup) {
        // SimpleDateFormat("MMM") in performDateSearch uses the default locale, so this sets the
        // language of the month name shown in the date label.
        Locale.setDefault(Locale("he".toLowerCase()))
        mCurrentCalendar = Calendar.getInstance()
        val showDateSearchSubscriber =
            RxView.clicks(requireView().findViewById<RelativeLayout>(R.id.date_selector)).subscribe {
                showMonthPicker()
            }
        // The calendar icon starts in the clear state, so its first click opens the picker.
        requireView().findViewById<ImageView>(R.id.calendar_image).tag = DATE_SEARCH_CLEAR
        val dateSearchSubscriber =
            RxView.clicks(requireView().findViewById<ImageView>(R.id.calendar_image)).subscribe {
                // While a date filter is active the icon acts as a cancel button:
                // performSearch("") puts both tabs back on their base ids with no date, then the
                // date label and stored month and year are reset. Otherwise the click opens the
                // picker.
                when (requireView().findViewById<ImageView>(R.id.calendar_image).tag) {
                    DATE_SEARCH_FILLED -> {
                        performSearch("")
                        clearDateSearch()
                    }
                    else -> showMonthPicker()
                }

            }
        setupSearch()
        setupTabbedPager()
        setupAppBar()
        setPagerHeight()
        setupCategoryData()
        // Observes the activity-scoped MainViewModel shared with the host activity. PlayerReady
        // subscribes to player state, and Playing adds bottom padding to the pager. A TopScroll
        // for this screen's position expands the app bar and scrolls both lists to the top.
        ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java).liveData.observe(this) {
            when (it) {
                is MainViewState.PlayerReady -> it.playerLiveData.observe(this) {
                    when (it) {
                        is PlayerState.Playing -> enablePlayerMode()
                    }
                }
                is MainViewState.TopScroll -> if (it.currentItem == RADIO_SHOW_POSITION) {
                    requireView().findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
                    (pagerAdapter.getItem(FULL_SHOWS_POSITION) as ProgramsListFragment).topScroll()
                    (pagerAdapter.getItem(SELECTED_PARTS_POSITION) as ProgramsListFragment).topScroll()

                }
            }
        }
        mDisposables.addAll(showDateSearchSubscriber, dateSearchSubscriber)
    }

    /**
     * Fills the header from the ARCHIVE_ID category; when getRadioShowCategory returns null, each
     * text view is given null.
     */
    private fun setupCategoryData() {
        mViewModel.getRadioShowCategory(ARCHIVE_ID).let {

            Glide.with(this).load(it?.getAppImage()).transition(DrawableTransitionOptions.withCrossFade())
                .into(requireView().findViewById<ImageView>(R.id.background_image))
            requireView().findViewById<TextView>(R.id.show_title).text = it?.getTitle()
            requireView().findViewById<TextView>(R.id.show_subtitle).text = it?.getSubtitle()
            requireView().findViewById<TextView>(R.id.collapsed_title).text = it?.getCollapsedTitle()
            requireView().findViewById<TextView>(R.id.show_description).text = it?.getDescription()

        }
    }

    /**
     * Resets only the date label, the icon and the stored year and month, so the next picker opens
     * on the current month. The list filters are left to the callers.
     */
    private fun clearDateSearch() {
        requireView().findViewById<TextView>(R.id.date_input).text = ""
        requireView().findViewById<ImageView>(R.id.calendar_image).setImageResource(R.drawable.calendar)
        requireView().findViewById<ImageView>(R.id.calendar_image).tag = DATE_SEARCH_CLEAR
        mCurrentYear = 0
        mCurrentMonth = -1
    }

    /**
     * A text search can start from the keyboard's search action or from the search icon; the
     * icon's tag says whether a click starts a search or cancels one.
     */
    private fun setupSearch() {
        requireView().findViewById<ImageView>(R.id.search_image).tag = SEARCH_CLEAR
        requireView().findViewById<EditText>(R.id.search_input).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes the search action; any other action falls through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    triggerTextualSearch()
                    return true
                }
                return false
            }
        })

        val searchSubscriber =
            RxView.clicks(requireView().findViewById<ImageView>(R.id.search_image)).subscribe {
                when (requireView().findViewById<ImageView>(R.id.search_image).tag) {
                    // In the clear state a click starts a search. In the filled state the icon
                    // shows a cancel image, and a click resets both lists with an empty term and
                    // then empties the box.
                    SEARCH_CLEAR -> {
                        triggerTextualSearch()
                    }
                    else -> {
                        performSearch("")
                        clearTextSearch()
                    }
                }
            }
        mDisposables.add(searchSubscriber)
    }

    /**
     * An empty box does nothing, so the icon never switches to cancel without a term. Text and
     * date filters exclude each other: performSearch passes no date, and clearDateSearch resets
     * the date UI to match. The pager then moves to selected parts and an analytics event carries
     * the term.
     */
    private fun triggerTextualSearch() {
        if (requireView().findViewById<EditText>(R.id.search_input).text.isEmpty()) {
            return
        }
        performSearch(requireView().findViewById<EditText>(R.id.search_input).text.toString())

        requireActivity().hideKeyboard(requireView().findViewById<EditText>(R.id.search_input))
        requireView().findViewById<ImageView>(R.id.search_image).tag = SEARCH_FILLED
        requireView().findViewById<ImageView>(R.id.search_image).setImageResource(R.drawable.cancel_search)
        requireView().findViewById<EditText>(R.id.search_input).clearFocus()
        clearDateSearch()
        requireView().findViewById<ViewPager>(R.id.show_pager).setCurrentItem(SELECTED_PARTS_POSITION)
        val bundle = Bundle().apply {
            putString(
                getString(R.string.search_term),
                requireView().findViewById<EditText>(R.id.search_input).text.toString()
            )
        }
        fireEvent(this, getString(R.string.search_field_by_topic), bundle)
    }

    /**
     * Resets only the text UI and the keyboard; the list filters are left as they are, so callers
     * run performSearch("") or performDateSearch alongside it.
     */
    private fun clearTextSearch() {
        requireActivity().hideKeyboard(requireView().findViewById<EditText>(R.id.search_input))
        requireView().findViewById<EditText>(R.id.search_input).text.clear()
        requireView().findViewById<ImageView>(R.id.search_image).setImageResource(R.drawable.search_glass_ic)
        requireView().findViewById<ImageView>(R.id.search_image).tag = SEARCH_CLEAR
        requireView().findViewById<EditText>(R.id.search_input).clearFocus()

    }

    /**
     * Fixes the pager height at half the display height in pixels, e.g. a 1920 px display gives
     * 960 px. The cast requires the pager's parent to be a RelativeLayout.
     */
    private fun setPagerHeight() {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels / 2
        val params = requireView().findViewById<ViewPager>(R.id.show_pager).layoutParams
                as RelativeLayout.LayoutParams
        params.height = height
        requireView().findViewById<ViewPager>(R.id.show_pager).layoutParams = params
        // Asks the enclosing NestedScrollView to redraw with the new pager size.
        requireView().findViewById<NestedScrollView>(R.id.scroll).invalidate()
    }

    /**
     * Builds the two list pages in the order the position constants expect and opens on selected
     * parts. It then links the tabs to the pager and logs an analytics event for each tab
     * selection.
     */
    protected open fun setupTabbedPager() {
        pagerAdapter = PagerAdapter(childFragmentManager)

        val fullShowsFragment = ProgramsListFragment.newInstance(arrayListOf(FULL_PROGRAMS_ID))
        fullShowsFragment.setTag(FULL_SHOWS)
        val selectedPartsFragment =
            ProgramsListFragment.newInstance(arrayListOf(SELECTED_PARTS_ID))
        selectedPartsFragment.setTag(SELECTED_PARTS)

        pagerAdapter.addFragment(fullShowsFragment)
        pagerAdapter.addFragment(selectedPartsFragment)

        requireView().findViewById<ViewPager>(R.id.show_pager).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(R.id.show_pager).setCurrentItem(
            SELECTED_PARTS_POSITION
        )
        requireView().findViewById<TabLayout>(R.id.show_tabs).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.show_pager))
        requireView().findViewById<TabLayout>(R.id.show_tabs).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // A null tab counts as position 0 and is logged as the full-show tab.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                fireEvent(
                    this@RadioShowFragment,
                    getString(
                        if ((tab?.position ?: 0) == SELECTED_PARTS_POSITION)
                            R.string.selected_sections_tab
                        else
                            R.string.full_show_tab
                    )
                )
            }
        })
    }

    /**
     * The bar is fully collapsed when the absolute offset equals totalScrollRange, e.g. an offset
     * of -420 with a range of 420. Checking isCollapsed first makes each animation start once per
     * transition.
     */
    private fun setupAppBar() {
        requireView().findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                if (Math.abs(verticalOffset) - requireView().findViewById<AppBarLayout>(R.id.app_bar).totalScrollRange == 0) {
                    if (!isCollapsed) {
                        setCollapsed()
                    }
                    isCollapsed = true
                } else {
                    if (isCollapsed) {
                        setExpanded()
                    }
                    isCollapsed = false
                }
            })
    }

    /**
     * Fades the background in over 700 ms while the collapsed title fades out over 350 ms. The
     * header content fades back in only after that, so the two title areas are never shown
     * together.
     */
    private fun setExpanded() {
        requireView().findViewById<ImageView>(R.id.background_image).animate().alpha(1f)
            .setDuration(700).start()
        requireView().findViewById<TextView>(R.id.collapsed_title).animate().alpha(0f)
            .setDuration(350).withEndAction {
            requireView().findViewById<RelativeLayout>(R.id.top_content_container).animate().alpha(1f)
                .setDuration(350).start()
        }.start()
    }

    /**
     * Mirror of setExpanded: the header content fades out first, and the collapsed title fades in
     * once that ends.
     */
    private fun setCollapsed() {
        requireView().findViewById<ImageView>(R.id.background_image).animate().alpha(0f)
            .setDuration(700).start()
        requireView().findViewById<RelativeLayout>(R.id.top_content_container).animate().alpha(0f)
            .setDuration(350).withEndAction {
            requireView().findViewById<TextView>(R.id.collapsed_title).animate().alpha(1f)
                .setDuration(350).start()
        }.start()
    }

    /**
     * Opens on the last chosen month and year, or on the current ones when none is chosen, and
     * offers no year before SHOWS_MIN_YEAR. The subscription type is read when the picker opens
     * and handed to performDateSearch.
     */
    private fun showMonthPicker() {
        val subType = mViewModel.userSubscriptionType()
        Calendar.getInstance().add(Calendar.YEAR, -1)
        val builder = MonthPickerDialog.Builder(requireActivity(),
            MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear ->
                performDateSearch(selectedMonth, selectedYear, subType)
            }, if (mCurrentYear == 0) mCurrentCalendar.get(Calendar.YEAR) else mCurrentYear,
            if (mCurrentMonth == -1) mCurrentCalendar.get(Calendar.MONTH) else mCurrentMonth
        )

        builder
            .setMinYear(SHOWS_MIN_YEAR)
            .build()
            .show()
    }

    /**
     * Uses the first day of the chosen month with the current time of day as the date filter for
     * both tabs, with no text term and the archive ids added. The label shows the short month name
     * and the year. Text search is cleared because the two kinds of filter exclude each other.
     */
    private fun performDateSearch(selectedMonth: Int, selectedYear: Int, subType: User.SubscriptionType) {
        val selectedDate = Calendar.getInstance().apply {
            set(Calendar.MONTH, selectedMonth)
            set(Calendar.YEAR, selectedYear)
            set(Calendar.DATE, 1)
        }
        mCurrentYear = selectedYear
        mCurrentMonth = selectedMonth
        // The pattern has no zone field and the formatter runs in UTC, so the string is the UTC
        // time. In a zone ahead of UTC an early-morning time can therefore fall on the last day of
        // the previous month.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        format.timeZone = TimeZone.getTimeZone("UTC")
        val date = format.format(selectedDate.time)
        requireView().findViewById<TextView>(R.id.date_input).text =
                SimpleDateFormat("MMM").format(selectedDate.time) + " " + selectedYear

        ((pagerAdapter.getItem(SELECTED_PARTS_POSITION)) as ProgramsListFragment)
            .updateFilter("", date, arrayListOf(SELECTED_PARTS_ID, SELECTED_PARTS_ARCHIVE_ID))
        ((pagerAdapter.getItem(FULL_SHOWS_POSITION)) as ProgramsListFragment)
            .updateFilter("", date, arrayListOf(FULL_PROGRAMS_ID, ARCHIVE_ID))
        clearTextSearch()
        requireView().findViewById<ImageView>(R.id.calendar_image).setImageResource(R.drawable.cancel_search)
        requireView().findViewById<ImageView>(R.id.calendar_image).tag = DATE_SEARCH_FILLED
        val bundle = Bundle().apply { putString(getString(R.string.search_date), date) }
        fireEvent(this, getString(R.string.search_by_date_field_tal_aviad), bundle)

    }

    /**
     * An empty term puts each tab back on its base category id, while a non-empty term also
     * includes that tab's archive category. The date argument is empty in both calls, so a text
     * search drops any date filter.
     */
    private fun performSearch(searchTerm: String) {

        ((pagerAdapter.getItem(SELECTED_PARTS_POSITION)) as ProgramsListFragment)
            .updateFilter(searchTerm, ""
                , if (searchTerm.isEmpty()) arrayListOf(SELECTED_PARTS_ID) else arrayListOf(
                    SELECTED_PARTS_ID,
                    SELECTED_PARTS_ARCHIVE_ID
                ))
        ((pagerAdapter.getItem(FULL_SHOWS_POSITION)) as ProgramsListFragment)
            .updateFilter(searchTerm, ""
                , if (searchTerm.isEmpty()) arrayListOf(FULL_PROGRAMS_ID) else arrayListOf(
                    FULL_PROGRAMS_ID,
                    ARCHIVE_ID
                ))

    }

    /**
     * Adds 100 dp of bottom padding to the pager; the zero check keeps repeated Playing events
     * from applying it again.
     */
    fun enablePlayerMode() {
        if (requireView().findViewById<ViewPager>(R.id.show_pager).paddingBottom == 0)
            requireView().findViewById<ViewPager>(R.id.show_pager).setPadding(
                0,
                0,
                0,
                requireActivity().convertDpToPixel(100f).toInt()
            )
    }

    override fun getLayout() = R.layout.radio_show_layout

}
