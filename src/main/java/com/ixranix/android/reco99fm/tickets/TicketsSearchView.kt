/*
 * Shows a compound search form with free text, artist, location and date fields, and hands
 * searches and date changes to a TicketsSearchListener while logging analytics through
 * EventsManager. Artist and location are picked in other activities and come back through
 * onActivityResult; dates come from a DateRangePickerDialog and are shown by setDates. The
 * activity, events manager and listener are injected by setters after construction, so anything
 * used before they are set sees null. As a LifecycleObserver it wires text-change streams on each
 * resume that enable the search button when any field has text, and disposes its subscriptions on
 * destroy.
 */
package com.ixranix.android.reco99fm.tickets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.general.helper.EventsManager
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zalrafen.infrastructure.mvvm.view.BaseActivity

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function4

import kotlinx.android.synthetic.main.tickets_search_layout.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * A [RelativeLayout] that represents the tickets search view
 */
class TicketsSearchView @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), LifecycleObserver {

    // Starts the artist and location picker activities and supplies the fragment manager for the
    // date dialog; it stays null until setActivity is called.
    private var activity: BaseActivity<*>? = null

    fun setActivity(activity: BaseActivity<*>?) {
        this.activity = activity
    }

    // RXJAVA Disposables
    var mCompositeDisposable = CompositeDisposable()
    // Analytics sink; while null, every fireEvent call is skipped by the safe call.
    private var eventsManager: EventsManager? = null

    fun setEventsManager(eventsManager: EventsManager?) {
        this.eventsManager = eventsManager
    }

    // While null, search requests and date changes are dropped without error.
    private var ticketsSearchListener : TicketsSearchListener? = null

    fun setTicketsSearchListener(ticketsSearchListener: TicketsSearchListener?) {
        this.ticketsSearchListener = ticketsSearchListener
    }

    // setDates takes the end date first; this view calls it with (endDate, startDate) from
    // setDates and with (null, null) when the dates are cleared.
    interface TicketsSearchListener{
        fun onRangeSelected(startDate: Calendar, endDate: Calendar)
        fun setDates(endFormatted: Calendar?, startFormatted: Calendar?)
        fun performSearch(freeText: String, artist: String, venue: String)
    }

    // The layout must be inflated first, because every synthetic view reference below resolves
    // against it.
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.tickets_search_layout, this)
        initCleanButtons()
        // Because this is an RxView click stream, btn_search.performClick in setFields also
        // reaches performSearch.
        val searchDisposable = RxView.clicks(findViewById<TextView>(R.id.btn_search))
            .subscribe {
                performSearch()
            }
        // The chosen artist returns through onActivityResult under REQUEST_CODE_ARTIST.
        tv_artist.setOnClickListener {
            NavigationUtils.startArtistsActivityForResult(
                activity,
                TicketsMainPageActivity.REQUEST_CODE_ARTIST
            )
        }

        tv_where.setOnClickListener {
            NavigationUtils.startShowsPlacesActivityForResult(
                activity,
                TicketsMainPageActivity.REQUEST_CODE_SHOWS_PLACES
            )
        }

        initRangePicker()
        mCompositeDisposable.add(searchDisposable)
    }

    fun toggleShowsTitle(shouldShow: Boolean) {
        tv_shows.visibility = if(shouldShow) View.VISIBLE else View.GONE
        divider_shows.visibility = if(!shouldShow) View.GONE else View.VISIBLE
    }

    // Logs the free-text term, then passes the raw text of three fields, which may be empty
    // strings. Dates are not passed here, so the listener must keep the ones it received through
    // setDates or onRangeSelected.
    private fun performSearch() {

        val bundle = Bundle().apply {
            putString(
                context.getString(R.string.search_term),
                et_free_search.text.toString()
            )
        }

        eventsManager?.fireEvent(
                context.getString(R.string.search_button), bundle
        )
        ticketsSearchListener?.performSearch(
                et_free_search.text.toString(),
                tv_artist.text.toString(),
                tv_where.text.toString()
        )

        context.hideKeyboard(et_free_search)
    }

    // Each clear button hides itself with INVISIBLE, which keeps its layout space, and empties its
    // field. That text change also flows through the textChanges streams and can disable search.
    private fun initCleanButtons() {
        btn_clean.setOnClickListener {
            btn_clean.visibility = View.INVISIBLE
            tv_artist.text = ""
        }
        btn_clean_location.setOnClickListener {
            btn_clean_location.visibility = View.INVISIBLE
            tv_where.text = ""
        }
        btn_clean_dates.setOnClickListener {
            btn_clean_dates.visibility = View.INVISIBLE
            tv_when.text = ""
            tv_when.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_when, 0, 0, 0)
            // Null dates tell the listener that no range is selected.
            ticketsSearchListener?.setDates(null, null)
        }
    }

    /**
     * Sets state of UI to indicate is request is running or not.
     */
    fun toggleSearch(isLoading: Boolean) {
        // The button text is blanked so that only the loader shows on it while a request runs.
        if(isLoading) {
            loader.visibility = View.VISIBLE
            btn_search.text = ""
        } else {
            loader.visibility = View.GONE
            btn_search.text = context.getString(R.string.search)
        }
    }

    // Each stream waits for 300 ms of quiet before emitting. debounce emits on a background
    // scheduler, so observeOn moves the results to the main thread before btn_search is touched.
    // textChanges emits the current text on subscribe, so each stream has a value to combine.
    fun setUpFieldsToSearchObservables(){
        val observableFree = RxTextView.textChanges(et_free_search)
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())

        val observableArtist = RxTextView.textChanges(tv_artist)
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())

        val observableLocation = RxTextView.textChanges(tv_where)
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())

        val observableTime = RxTextView.textChanges(tv_when)
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())

        combineSearchFields(
            observableFree,
            observableArtist,
            observableLocation,
            observableTime
        )
    }

    // The selected range goes only to the listener, and tv_when changes only when setDates is
    // called. activity must be set before a tap, or the !! throws NullPointerException.
    private fun initRangePicker() {
        tv_when.setOnClickListener {
            val dialog = DateRangePickerDialog()
            dialog.dateRangeListener = object :
                DateRangePickerDialog.DateRangeListener {
                override fun onRangeSelected(
                    startDate: Calendar,
                    endDate: Calendar
                ) {
                    ticketsSearchListener?.onRangeSelected(startDate, endDate)
                }
            }
            dialog.show(
                activity?.supportFragmentManager!!,
                ""
            )
        }
    }

    // Hides the field's leading icon because the clear-dates button now shows. Both ends are
    // formatted as two-digit day/month/year and joined with a hyphen.
    fun setDates(startDate: Calendar, endDate: Calendar) {
        tv_when.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            0,
            0
        )
        btn_clean_dates.visibility = View.VISIBLE

        val format = SimpleDateFormat("dd/MM/yy")
        val startFormatted = format.format(startDate.time)
        val endFormatted = format.format(endDate.time)
        tv_when.text = "$startFormatted-$endFormatted"
        ticketsSearchListener?.setDates(endDate, startDate)
    }

    /**
     * Checks whether the View can trigger a new search by using [Observable.combineLatest]
     * channels data from the 4 different observables specified in [setUpFieldsToSearchObservables].
     */
    private fun combineSearchFields(
        observableFree: Observable<CharSequence>,
        observableArtist: Observable<CharSequence>,
        observableLocation: Observable<CharSequence>,
        observableTime: Observable<CharSequence>
    ) {
        // combineLatest emits only after all four streams have emitted once, then on every later
        // change. The result is true if any field is non-empty; for example, empty text, artist
        // and location with a filled date field still enable search.
        Observable.combineLatest(
            observableFree,
            observableArtist,
            observableLocation,
            observableTime,
            Function4<CharSequence, CharSequence, CharSequence, CharSequence, Boolean> { t1, t2, t3, t4 ->
                return@Function4 t1.isNotEmpty() || t2.isNotEmpty() || t3.isNotEmpty()
                        || t4.isNotEmpty()
            }).subscribe(object : Observer<Boolean> {

            override fun onNext(availableToSearch: Boolean) {
                btn_search.isEnabled = availableToSearch
            }

            // Adding the subscription here lets onDestroy dispose it.
            override fun onSubscribe(d: Disposable) {
                mCompositeDisposable.add(d)
            }

            // After an error this subscription ends, so the button stays disabled until the next
            // resume subscribes again.
            override fun onError(e: Throwable) {
                btn_search.isEnabled = false
            }

            override fun onComplete() {
                // nothing to do
            }
        })
    }

    // Only an OK result with data is handled. When shouldSearch is true, performSearch runs once
    // after both branches for any request code, even if no extra was found.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, shouldSearch: Boolean) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == TicketsMainPageActivity.REQUEST_CODE_ARTIST) {
                val artist = data.getParcelableExtra<Artist>(ArtistsActivity.ARTIST)
                if (null != artist) {
                    receiveArtist(artist.name)
                    if (shouldSearch) {
                        val bundle = Bundle().apply {
                            putString(context.getString(R.string.artist_id), artist.id)
                        }
                        eventsManager?.fireEvent(
                                context.getString(R.string.search_by_artist_field), bundle
                        )
                    }
                }
            }
            if (requestCode == TicketsMainPageActivity.REQUEST_CODE_SHOWS_PLACES) {
                val location =
                        data.getParcelableExtra<ShowLocation>(ShowsLocationsActivity.WHERE)
                if (null != location) {
                    // An empty location name falls back to the city.
                    receiveLocation(if(location.name.isEmpty()) location.city else location.name)
                    if (shouldSearch) {
                        val bundle = Bundle().apply {
                            putString(context.getString(R.string.artist_id), location.name)
                        }
                        eventsManager?.fireEvent(
                                context.getString(R.string.search_by_artist_field), bundle
                        )
                    }
                }
            }
            if (shouldSearch) {
                performSearch()
            }
        }
    }

    private fun receiveLocation(locationTitle: String?) {
        tv_where.text = locationTitle
        // The expression is true for both null and empty text, so the clear button hides in either
        // case.
        btn_clean_location.visibility = if(locationTitle?.isEmpty() != false)
            View.INVISIBLE
        else
            View.VISIBLE
    }

    private fun receiveArtist(artist: String?) {
        tv_artist.text = artist
        btn_clean.visibility = if(artist?.isEmpty() != false)
            View.INVISIBLE
        else View.VISIBLE
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // clear disposes every subscription, and the composite can still accept new ones.
        mCompositeDisposable.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause(){
        context.hideKeyboard(et_free_search)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Runs on every resume, building a new combined subscription each time.
        setUpFieldsToSearchObservables()
    }

    /**
     * Set Fields from extras to views
     */
    fun setFields(intent: Intent) {
        //dates
        val fromDate = intent.getLongExtra(SearchResultsActivity.START_DATE, 0)
        // Both extras default to 0, which means absent. Dates are applied only when both are
        // non-zero and are read as epoch milliseconds.
        val toDate = intent.getLongExtra(SearchResultsActivity.END_DATE,0)

        if(fromDate!=0L && toDate!= 0L) {
            // run returns the Calendar itself, set to that instant.
            val startFormatted = Calendar.getInstance().run {
                time = Date(fromDate)
                this
            }
            val endFormatted = Calendar.getInstance().run {
                time = Date(toDate)
                this
            }
            setDates(startFormatted,endFormatted)

        }

        //search term
        et_free_search.setText(intent.getStringExtra(SearchResultsActivity.SEARCH_TERM))
        //artist
        intent.getStringExtra(SearchResultsActivity.ARTIST)?. let {
            // Goes through receiveArtist so the clear button follows the restored text.
            receiveArtist(it)
        }
        //venue
        intent.getStringExtra(SearchResultsActivity.LOCATION)?. let {
            receiveLocation(it)
        }

        // Triggers the search with the restored fields through the click subscription made in
        // init.
        btn_search.performClick()
    }

    fun hideKeyboard() {
        // Same as the pause handler, callable by the host at other times.
        context.hideKeyboard(et_free_search)

    }
}
