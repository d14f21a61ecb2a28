/*
 * Builds a horizontal carousel view with a title, three tab radio buttons, a "show all" link and
 * an empty-state message. The init block reads title, emptyTitle and fillDebug from XML
 * attributes, wires tab clicks to the optional CarouselListener and fills the adapter with three
 * placeholder items. Callers later pass real items to setupAdapter. It either swaps them in at
 * once or adds them one every 200 ms through an Rx interval whose subscription lives in
 * disposables. attachPlaceholders and insertWithAnimation clear disposables first, so any running
 * insertion stops before the list is reset.
 */
package com.ixranix.android.reco99fm.myMusic

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.login.model.repository.UserRepository

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class MusicCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Every callback uses a safe call, so taps before a listener is set do nothing.
     */
    var mCarouselListener: CarouselListener? = null

    companion object {
        /**
         * show_all is visible only when items.size is at least this value: 7 items hide it and 8
         * show it.
         */
        const val CAROUSEL_ITEMS_LIMIT = 8
    }

    enum class CarouselTab {
        Songs,
        Artists,
        Albums
    }

    interface CarouselListener {
        fun onTabClicked(carouselTab: CarouselTab)

        fun onShowAll(contentType: String, title: String)
    }

    var title = ""
    var emptyTitle = ""
    /**
     * isFreeUser() is read only during init, so assigning another repository later does not change
     * the tab alpha.
     */
    var mUserRepository: UserRepository = UserRepository()
    /**
     * Holds the interval subscription from insertWithAnimation. It is cleared by
     * attachPlaceholders, by insertWithAnimation and by onNext once every item has been added.
     */
    val disposables: CompositeDisposable = CompositeDisposable()

    var fillDebug = false

    private lateinit var carouselAdapter: CarouselAdapter

    init {
        LayoutInflater.from(context).inflate(R.layout.music_carousel, this)

        val musicCarouselAttrs =
            context.theme.obtainStyledAttributes(attrs, R.styleable.MusicCarousel, 0, 0)
        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            title = musicCarouselAttrs.getString(R.styleable.MusicCarousel_carouselTitle) ?: ""
            emptyTitle =
                musicCarouselAttrs.getString(R.styleable.MusicCarousel_carouselEmptyTitle) ?: ""
            fillDebug = musicCarouselAttrs.getBoolean(R.styleable.MusicCarousel_carouselFillDebug, false)
        } finally {
            musicCarouselAttrs.recycle()
        }

        findViewById<TextView>(R.id.carousel_title).text = title
        findViewById<TextView>(R.id.empty_layout_title).text = emptyTitle

        findViewById<RecyclerView>(R.id.carousel_recycler).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // A tab is dimmed to 0.3 unless isFreeUser() returns exactly false. The same check is
        // repeated for each button.
        findViewById<AppCompatRadioButton>(R.id.songs).alpha =
            if (mUserRepository.isFreeUser() != false) 0.3f else 1f
        findViewById<AppCompatRadioButton>(R.id.albums).alpha =
            if (mUserRepository.isFreeUser() != false) 0.3f else 1f
        findViewById<AppCompatRadioButton>(R.id.artists).alpha =
            if (mUserRepository.isFreeUser() != false) 0.3f else 1f

        findViewById<AppCompatRadioButton>(R.id.songs)
            .setOnClickListener {
                mCarouselListener?.onTabClicked(CarouselTab.Songs)
            }

        findViewById<AppCompatRadioButton>(R.id.artists)
            .setOnClickListener {
                mCarouselListener?.onTabClicked(CarouselTab.Artists)
            }

        findViewById<AppCompatRadioButton>(R.id.albums)
            .setOnClickListener {
                mCarouselListener?.onTabClicked(CarouselTab.Albums)
            }

        carouselAdapter = CarouselAdapter()
        findViewById<RecyclerView>(R.id.carousel_recycler).adapter = carouselAdapter

        // This must run after carouselAdapter is assigned on the line above. Otherwise the
        // lateinit access throws UninitializedPropertyAccessException.
        attachPlaceholders()
    }

    fun attachPlaceholders() {
        // This cancels a pending animated insertion, so its later ticks cannot append real items
        // after the placeholders.
        disposables.clear()

        val container = ArrayList<CarouselItem>()

        // Loading placeholders shown until the real items arrive
        container.add(CarouselItem(isPlaceholder = true))
        container.add(CarouselItem(isPlaceholder = true))
        container.add(CarouselItem(isPlaceholder = true))

        carouselAdapter.clear()
        carouselAdapter.update(container)

    }


    /**
     * The title parameter shadows the property and is the value passed to onShowAll. With an empty
     * list, the empty layout shows, the recycler hides, and show_all hides because 0 is less than
     * 8.
     */
    fun setupAdapter(
        carouselItemClickListener: CarouselAdapter.CarouselItemClickListener,
        items: List<CarouselItem>,
        contentType: String,
        title: String,
        withAnimation: Boolean = true
    ) {
        carouselAdapter.carouselItemClickListener = carouselItemClickListener

        if (withAnimation)
            insertWithAnimation(items)
        else
            insertWithoutAnimation(items)

        // Visibility is set from the full list right away, even while the animated insertion is
        // still adding items.
        findViewById<View>(R.id.carousel_empty_layout).visibility =
            if (items.isEmpty()) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.carousel_recycler).visibility =
            if (items.isEmpty()) View.GONE else View.VISIBLE

        // The listener is replaced on each call, so it always reports the latest contentType and
        // title.
        findViewById<TextView>(R.id.show_all).setOnClickListener { mCarouselListener?.onShowAll(contentType, title) }

        findViewById<TextView>(R.id.show_all).visibility = if (items.size < CAROUSEL_ITEMS_LIMIT) View.GONE else View.VISIBLE
    }

    private fun insertWithoutAnimation(container: List<CarouselItem>){
        carouselAdapter.clear()
        carouselAdapter.update(container)
    }

    /**
     * Trace for 3 items: ticks 0, 1 and 2 add items[0], items[1] and items[2] at 0, 200 and 400
     * ms. Tick 3 equals the size and disposes the interval. An empty list stops on tick 0. A
     * second call cancels the first through disposables.clear().
     */
    fun insertWithAnimation(items: List<CarouselItem>) {
        carouselAdapter.clear()
        disposables.clear()
        Observable.interval(
            0,
            200, TimeUnit.MILLISECONDS,
            AndroidSchedulers.mainThread()
        ).subscribe(object : Observer<Long> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: Long) {
                if (items.size == t.toInt()) {
                    disposables.clear()
                } else
                    carouselAdapter.update(items[t.toInt()])
            }

            override fun onComplete() {}

            override fun onError(e: Throwable) {}
        })
    }

    /**
     * When anonymous, the image is dimmed to 0.5 and the empty title becomes a turquoise clickable
     * span from index 30 to the end, which calls NavigationUtils.logister. The string must be at
     * least 30 characters long, or setSpan throws. Otherwise defaultTitle is shown.
     */
    fun toggleAnonymousAvailability(anonymous: Boolean, defaultTitle: String, activity: Activity) {
        findViewById<ImageView>(R.id.sad_bunny).alpha = if (anonymous) .5f else 1f
        if (anonymous) {
            val spannable =
                SpannableString(context.getString(R.string.in_order_to_save_playlists))
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    NavigationUtils.logister(activity, "", "main")
                }

            }, 30, spannable.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.turquoise)),
                30,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )

            // The ClickableSpan receives taps only when a LinkMovementMethod is set. That method
            // stays in place after a later non-anonymous call.
            findViewById<TextView>(R.id.empty_layout_title).movementMethod =
                LinkMovementMethod()
            findViewById<TextView>(R.id.empty_layout_title).text =
                spannable
        } else
            findViewById<TextView>(R.id.empty_layout_title).text = defaultTitle
    }

    /**
     * Only the adapter is emptied. Visibility and any running interval are left as they are, so an
     * ongoing animated insertion keeps adding items.
     */
    fun clear() {
        carouselAdapter.clear()
    }
}
