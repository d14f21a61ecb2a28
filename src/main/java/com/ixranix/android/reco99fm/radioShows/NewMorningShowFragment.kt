/*
 * Shows a programme category page with two tabbed lists of programmes, a free-text search and a
 * month search that both filter the two lists together, and a collapsing header. initView wires
 * everything in order: click streams for the date controls, then the search box, pager and tabs,
 * app bar, pager height and header content, and finally an observer on the activity-wide
 * MainViewModel. Both searches end in ProgramsListFragment.updateFilter on the two pager pages,
 * and each one clears the other's input so only one search looks active. The tags on the search
 * and calendar icons record whether each search is set, which decides what a click on that icon
 * does.
 */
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
 * Open, with pagerAdapter, SELECTED_PARTS_POSITION and setupTabbedPager left protected so a
 * subclass can build its own pages.
 */
open class NewMorningShowFragment : EcoProBaseFragment<RadioShowViewModel>() {

    /**
     * Tab index that a MainViewState.TopScroll must carry before this fragment reacts to it.
     */
    private val RADIO_SHOW_POSITION = 3
    /**
     * Index of the selected-parts page, the second page added in setupTabbedPager; the pager opens
     * on it and returns to it after a text search.
     */
    protected val SELECTED_PARTS_POSITION = 1
    /**
     * Index of the full-shows page, the first page added.
     */
    private var FULL_SHOWS_POSITION = 0
    protected lateinit var pagerAdapter: PagerAdapter
    private lateinit var mCurrentCalendar: Calendar
    /**
     * Together with mCurrentMonth, 0 and -1 mean no month is picked; showMonthPicker then falls
     * back to mCurrentCalendar, and clearDateSearch restores these values.
     */
    private var mCurrentYear = 0
    private var mCurrentMonth = -1
    /**
     * Last seen collapse state of the app bar, so the fade animations run once per change rather
     * than on every offset callback.
     */
    private var isCollapsed = false

    /**
     * Tag values for search_image and calendar_image: a CLEAR tag makes a click start a search, a
     * FILLED tag makes it cancel the active one.
     */
    private val SEARCH_CLEAR = "search_clear"
    private val SEARCH_FILLED = "search_filled"
    private val DATE_SEARCH_FILLED = "date_search_filled"
    private val DATE_SEARCH_CLEAR = "date_search_clear"

    /**
     * Lowest year the month picker offers.
     */
    private val SHOWS_MIN_YEAR = 2010

    /**
     * Holds the click subscriptions made in initView and setupSearch.
     */
    val mDisposables = CompositeDisposable()

    override fun getLayout() = R.layout.radio_show_layout

    override fun getViewModelClass() = RadioShowViewModel::class.java

    override fun getAnalyticsName() = getString(R.string.new_morning_event)

    override fun initView(mRootView: ViewGroup) {

        // Changes the process-wide default locale, which the month label in performDateSearch is
        // formatted with.
        Locale.setDefault(Locale("he".toLowerCase()))

        // Captured once, so the picker's default month is the one current when the view was set
        // up.
        mCurrentCalendar = Calendar.getInstance()

        val disposableDate = RxView.clicks(requireView().findViewById(R.id.date_selector)).subscribe {

            showMonthPicker()
        }

        // The calendar icon starts in the clear state, so its first click opens the picker.
        requireView().findViewById<ImageView>(R.id.calendar_image).tag = DATE_SEARCH_CLEAR

        val disposableCalendarClick =
            RxView.clicks(requireView().findViewById(R.id.calendar_image)).subscribe {

                // With a month filter active the icon acts as cancel: performSearch("") sends an
                // empty term and date to both lists, then the date input is reset.
                if (requireView().findViewById<ImageView>(R.id.calendar_image).tag == DATE_SEARCH_FILLED) {

                    performSearch("")

                    clearDateSearch()

                } else {

                    showMonthPicker()
                }
            }

        // setupTabbedPager creates pagerAdapter, which the search handlers and the observer below
        // read, so it must run before any of them can fire.
        setupSearch()

        setupTabbedPager()

        setupAppBar()

        setPagerHeight()

        setupCategoryData()

        // The activity-scoped MainViewModel shares state with the activity. PlayerReady hands over
        // a nested LiveData whose Playing states call enablePlayerMode; a TopScroll for this tab
        // expands the app bar and scrolls both lists to the top.
        ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java).liveData
            .observe(this, {

                if (it is MainViewState.PlayerReady) {
                    it.playerLiveData.observe(this, {

                        if (it is PlayerState.Playing) {
                            enablePlayerMode()
                        }
                    })

                } else if (it is MainViewState.TopScroll &&
                    it.currentItem == RADIO_SHOW_POSITION
                ) {

                    requireView().findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)

                    (pagerAdapter.getItem(FULL_SHOWS_POSITION) as ProgramsListFragment).topScroll()
                    (pagerAdapter.getItem(SELECTED_PARTS_POSITION) as ProgramsListFragment).topScroll()
                }
            })


        mDisposables.addAll(disposableDate, disposableCalendarClick)

    }

    /**
     * Fills the header from the full-programmes category; when the category is null, the ?. calls
     * pass null to Glide and to all four text views.
     */
    private fun setupCategoryData() {

        val category = mViewModel.getRadioShowCategory(FULL_PROGRAMS_ID)

        Glide.with(this)
            .load(category?.getAppImage())
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireView().findViewById<ImageView>(R.id.background_image))

        requireView().findViewById<TextView>(R.id.show_title).text = category?.getTitle()
        requireView().findViewById<TextView>(R.id.show_subtitle).text = category?.getSubtitle()
        requireView().findViewById<TextView>(R.id.collapsed_title).text = category?.getCollapsedTitle()
        requireView().findViewById<TextView>(R.id.show_description).text = category?.getDescription()
    }

    /**
     * Resets only the date input, icon and remembered month, not the list filters, so the calendar
     * cancel path calls performSearch before it.
     */
    private fun clearDateSearch() {

        requireView().findViewById<TextView>(R.id.date_input).text = ""
        requireView().findViewById<ImageView>(R.id.calendar_image).setImageResource(R.drawable.calendar)
        requireView().findViewById<ImageView>(R.id.calendar_image).tag = DATE_SEARCH_CLEAR
        mCurrentYear = 0
        mCurrentMonth = -1
    }

    private fun setupSearch() {

        requireView().findViewById<ImageView>(R.id.search_image).tag = SEARCH_CLEAR

        requireView().findViewById<EditText>(R.id.search_input)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {

                override fun onEditorAction(
                    v: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {

                    // Only the keyboard's search action is consumed; other actions return false so
                    // their default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        triggerTextualSearch()

                        return true
                    }

                    return false
                }
            })

        val disposableSearchClick =
            RxView.clicks(requireView().findViewById(R.id.search_image)).subscribe {

                // A SEARCH_CLEAR tag means the icon is the magnifier and runs the search;
                // otherwise it is the cancel icon, which resets both lists and empties the box.
                if (requireView().findViewById<ImageView>(R.id.search_image).tag == SEARCH_CLEAR) {

                    triggerTextualSearch()

                } else {

                    performSearch("")

                    clearTextSearch()
                }
            }

        mDisposables.add(disposableSearchClick)
    }

    /**
     * An empty box does nothing, so the icon stays in its clear state. Otherwise both lists get
     * the term with no date, the icon turns to cancel, any month input is cleared, the pager moves
     * to selected parts and an analytics event records the term.
     */
    private fun triggerTextualSearch() {

        if (requireView().findViewById<EditText>(R.id.search_input).text.isEmpty()) {
            return
        }

        performSearch(requireView().findViewById<EditText>(R.id.search_input).text.toString())

        requireActivity().hideKeyboard(requireView().findViewById(R.id.search_input))

        requireView().findViewById<ImageView>(R.id.search_image).tag = SEARCH_FILLED
        requireView().findViewById<ImageView>(R.id.search_image).setImageResource(R.drawable.cancel_search)

        requireView().findViewById<EditText>(R.id.search_input).clearFocus()

        clearDateSearch()

        requireView().findViewById<ViewPager>(R.id.show_pager).setCurrentItem(SELECTED_PARTS_POSITION)

        val bundle = Bundle()
        // The box still holds the term here, since only its focus was cleared.
        bundle.putString(getString(R.string.search_term), requireView().findViewById<EditText>(R.id.search_input).text.toString())

        fireEvent(this, getString(R.string.search_field_by_topic), bundle)
    }

    /**
     * Resets the box and icon only; performDateSearch calls it after applying its date filter, so
     * no filter is sent from here.
     */
    private fun clearTextSearch() {

        requireActivity().hideKeyboard(requireView().findViewById(R.id.search_input))

        requireView().findViewById<EditText>(R.id.search_input).text.clear()

        requireView().findViewById<ImageView>(R.id.search_image).setImageResource(R.drawable.search_glass_ic)
        requireView().findViewById<ImageView>(R.id.search_image).tag = SEARCH_CLEAR

        requireView().findViewById<EditText>(R.id.search_input).clearFocus()
    }

    /**
     * Gives the pager half the screen height, e.g. a 1920 px display gives 960 px; integer
     * division drops the odd pixel, so 1921 also gives 960.
     */
    private fun setPagerHeight() {

        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The cast throws ClassCastException unless the pager's parent is a RelativeLayout.
        val pagerLayoutParams = requireView().findViewById<ViewPager>(R.id.show_pager).layoutParams as RelativeLayout.LayoutParams
        pagerLayoutParams.height = displayMetrics.heightPixels / 2

        requireView().findViewById<ViewPager>(R.id.show_pager).layoutParams = pagerLayoutParams

        requireView().findViewById<NestedScrollView>(R.id.scroll).invalidate()
    }

    /**
     * Adds full shows, then selected parts, so the page order matches FULL_SHOWS_POSITION and
     * SELECTED_PARTS_POSITION. Each page gets a one-element list holding its category id, plus a
     * tag; the pager then opens on selected parts and the tabs follow it.
     */
    protected open fun setupTabbedPager() {

        pagerAdapter = PagerAdapter(childFragmentManager)

        val fullProgramsList = ArrayList<String>()
        fullProgramsList.add(FULL_PROGRAMS_ID)

        val allShowsFragment = ProgramsListFragment.newInstance(fullProgramsList)
        allShowsFragment.tag = FULL_SHOWS

        val selectedProgramsList = ArrayList<String>()
        selectedProgramsList.add(SELECTED_PARTS_ID)

        val selectedPartsFragment =
            ProgramsListFragment.newInstance(selectedProgramsList)
        selectedPartsFragment.tag = SELECTED_PARTS

        pagerAdapter.addFragment(allShowsFragment)
        pagerAdapter.addFragment(selectedPartsFragment)

        requireView().findViewById<ViewPager>(R.id.show_pager).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(R.id.show_pager).setCurrentItem(SELECTED_PARTS_POSITION)

        requireView().findViewById<TabLayout>(R.id.show_tabs).setupWithViewPager(
            requireView().findViewById(
                R.id.show_pager
            )
        )

        requireView().findViewById<TabLayout>(R.id.show_tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // A null tab counts as position 0 and logs the full-show event.
            override fun onTabSelected(tab: TabLayout.Tab?) {

                fireEvent(
                    this@NewMorningShowFragment,
                    if ((tab?.position ?: 0) == SELECTED_PARTS_POSITION) getString(R.string.selected_sections_tab) else getString(
                        R.string.full_show_tab
                    )
                )
            }
        })
    }

    private fun setupAppBar() {

        // The bar is fully collapsed when the absolute offset equals totalScrollRange, e.g. offset
        // -300 with range 300 gives 0; any other offset counts as expanded.
        requireView().findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->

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
     * Fades the background in over 700 ms while the collapsed title fades out over 350 ms, and
     * only after that fades the header content back in, so the two titles are never shown
     * together.
     */
    private fun setExpanded() {

        requireView().findViewById<ImageView>(R.id.background_image).animate().alpha(1f).setDuration(700).start()

        requireView()
            .findViewById<TextView>(R.id.collapsed_title)
            .animate().alpha(0.0f).setDuration(350)
            .withEndAction {

                requireView()
                    .findViewById<RelativeLayout>(R.id.top_content_container)
                    .animate().alpha(1.0f)
                    .setDuration(350).start()
            }.start()
    }

    /**
     * Mirror of setExpanded: header content fades out first, then the collapsed title fades in.
     */
    private fun setCollapsed() {

        requireView().findViewById<ImageView>(R.id.background_image).animate().alpha(0f).setDuration(700).start()

        requireView()
            .findViewById<RelativeLayout>(R.id.top_content_container)
            .animate().alpha(0.0f).setDuration(350)
            .withEndAction {

                requireView()
                    .findViewById<TextView>(R.id.collapsed_title)
                    .animate().alpha(1.0f)
                    .setDuration(350).start()
            }.start()
    }

    /**
     * Opens on the last picked month and year, or on mCurrentCalendar's when none is set. The
     * picked month is passed unchanged into Calendar.MONTH in performDateSearch and stored to
     * reopen on.
     */
    private fun showMonthPicker() {

        val today = Calendar.getInstance()
        today.add(Calendar.YEAR, -1)
        val minYear = SHOWS_MIN_YEAR
        val userSubscriptionType = mViewModel.userSubscriptionType()

        MonthPickerDialog.Builder(
            requireActivity(),
            MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear ->

                performDateSearch(selectedMonth, selectedYear, userSubscriptionType)
            },
            if (mCurrentYear == 0) mCurrentCalendar.get(Calendar.YEAR) else mCurrentYear,
            if (mCurrentMonth == -1) mCurrentCalendar.get(Calendar.MONTH) else mCurrentMonth
        )
            .setMinYear(minYear)
            .build().show()
    }

    /**
     * Builds day 1 of the picked month, keeping the current time of day, and formats it in UTC as
     * the date filter for both lists, with an empty term. Because the calendar is in local time, a
     * zone ahead of UTC can make the UTC string fall on the previous day.
     */
    private fun performDateSearch(
        selectedMonth: Int,
        selectedYear: Int,
        subscriptionType: User.SubscriptionType
    ) {

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MONTH, selectedMonth)
        calendar.set(Calendar.YEAR, selectedYear)
        calendar.set(Calendar.DAY_OF_MONTH, 1)

        mCurrentYear = selectedYear
        mCurrentMonth = selectedMonth

        val fromDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        fromDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val searchDate = fromDateFormat.format(calendar.time)

        val formatter = SimpleDateFormat("MMM")

        // The label is the month abbreviation in the default locale, a space, then the year.
        requireView().findViewById<TextView>(R.id.date_input).text = formatter.format(calendar.time) + " " + selectedYear

        val selectedPartsFragment =
            pagerAdapter.getItem(SELECTED_PARTS_POSITION) as ProgramsListFragment
        selectedPartsFragment.updateFilter("", searchDate, arrayListOf(SELECTED_PARTS_ID))

        ((pagerAdapter.getItem(FULL_SHOWS_POSITION))
                as ProgramsListFragment).updateFilter("", searchDate, arrayListOf(FULL_PROGRAMS_ID))

        // Resets only the text box and icon; the date filter just applied stays.
        clearTextSearch()

        requireView().findViewById<ImageView>(R.id.calendar_image)
            .setImageResource(R.drawable.cancel_search)

        requireView().findViewById<ImageView>(R.id.calendar_image).tag = DATE_SEARCH_FILLED

        val bundle = Bundle()
        bundle.putString(getString(R.string.search_date), searchDate)

        fireEvent(this, getString(R.string.search_by_date_field_morning_show), bundle)
    }

    /**
     * Sends the term with an empty date to both pages, each with its own category id; the cancel
     * paths pass an empty term.
     */
    private fun performSearch(searchTerm: String) {

        val selectedPartsFragment =
            pagerAdapter.getItem(SELECTED_PARTS_POSITION) as ProgramsListFragment
        selectedPartsFragment.updateFilter(searchTerm, "", arrayListOf(SELECTED_PARTS_ID))

        ((pagerAdapter.getItem(FULL_SHOWS_POSITION))
                as ProgramsListFragment).updateFilter(searchTerm, "", arrayListOf(FULL_PROGRAMS_ID))
    }

    /**
     * Adds 100 dp of bottom padding, converted to pixels, only while the bottom padding is 0, so
     * repeated Playing states leave it unchanged.
     */
    fun enablePlayerMode() {

        if (requireView().findViewById<ViewPager>(R.id.show_pager).paddingBottom == 0) {
            requireView().findViewById<ViewPager>(R.id.show_pager)
                .setPadding(0, 0, 0, requireActivity().convertDpToPixel(100f).toInt())
        }
    }

    /**
     * Category ids sent with every filter, and the tag strings given to the two pages in
     * setupTabbedPager.
     */
    companion object {

        const val FULL_PROGRAMS_ID = "32"
        const val SELECTED_PARTS_ID = "31"
        const val FULL_SHOWS = "תכניות מלאות"
        const val SELECTED_PARTS = "קטעים נבחרים"
    }
}
