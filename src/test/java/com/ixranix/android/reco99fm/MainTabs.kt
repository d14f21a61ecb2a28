package com.ixranix.android.reco99fm

import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixranix.android.reco99fm.general.widget.TabsView
import com.ixranix.android.reco99fm.intro.IntroActivity
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.music.view.MusicFragment
import com.ixranix.android.reco99fm.music.view.PlaylistActivity
import com.ixranix.android.reco99fm.myMusic.CarouselAdapter
import com.ixranix.android.reco99fm.myMusic.MusicCarousel
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.ixranix.android.reco99fm.liveradio.AudioServiceHost

/**
 * The main screen's tabs as a listener reaches them: from the launcher through the splash (and the intro on a
 * phone), with AudioService bound as Android binds it (Robolectric hands out no binder of its own).
 */
class MainTabs : TestRule {
    val host = AppHost()
    var service: AudioServiceHost? = null
        private set

    /**
     * The host's rule wraps this statement. The service is destroyed after the test but before the
     * host tears down its activities and stops the server.
     */
    override fun apply(base: Statement, description: Description): Statement = host.apply(object : Statement() {
        override fun evaluate() {
            try {
                base.evaluate()
            } finally {
                service?.destroy()
            }
        }
    }, description)

    /** Starts the app and returns its main screen; [onIntro] runs while the intro shows (the listener signed up). */
    fun open(onIntro: () -> Unit = {}): MainActivity {
        // Made before the launch so that the app's bind finds it.
        service = AudioServiceHost()
        host.launch()
        // Either screen may come first. The intro shows on a phone.
        host.settle(15_000) { it is IntroActivity || it is MainActivity }
        (host.current as? IntroActivity)?.let {
            onIntro()
            // its first page starts animating half a second in
            host.settle(1000)
            it.findViewById<View>(R.id.register).performClick()
        }
        return host.awaitScreen(MainActivity::class.java)
    }

    /** Taps the footer's tab at [index] and returns the page the pager shows. */
    fun <T : Fragment> tab(index: Int): T {
        val main = host.current as MainActivity
        // [index] counts the radio group's children, hidden tabs included.
        val tab = main.findViewById<TabsView>(R.id.footer).findViewById<RadioGroup>(R.id.radio_group).getChildAt(index)
        check(tab.isShown) { "tab $index is hidden" }
        tab.performClick()
        // Gives the pager time to switch pages.
        host.settle(300)
        val pager = main.findViewById<ViewPager>(R.id.pager)
        @Suppress("UNCHECKED_CAST")
        return (pager.adapter as PagerAdapter).getItem(pager.currentItem) as T
    }

    /** Opens the music tab's hit at [position] (a playlist with songs) on its songs screen, once they are listed. */
    fun openHit(position: Int): PlaylistActivity {
        val hits = tab<MusicFragment>(MainActivity.MUSIC).requireView()
            .findViewById<MusicCarousel>(R.id.hits_carousel).findViewById<RecyclerView>(R.id.carousel_recycler)
        // Waits for all eight hits and for the row at [position] to be laid out.
        await("hits") { (hits.adapter as CarouselAdapter).data.size == 8 && hits.findViewHolderForAdapterPosition(position) != null }
        hits.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.content_container).performClick()
        val playlist = host.awaitScreen(PlaylistActivity::class.java)
        val songs = playlist.findViewById<RecyclerView>(R.id.playlist_songs_recycler)
        // A list with no adapter yet counts as empty.
        await("songs") { (songs.adapter?.itemCount ?: 0) > 0 }
        return playlist
    }

    /** Runs the app until [done] holds. */
    fun await(what: String, millis: Long = 15_000, done: () -> Boolean) {
        host.settle(millis) { done() }
        // Checked once more because settle returns on timeout without failing.
        check(done()) { "no $what on ${host.describe()}" }
    }

    /** The lists the app handed to AudioService to play (audio_action 3), oldest first. */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun played(): List<List<MediaContent>> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .filter { it.getIntExtra("audio_action", 0) == 3 }
        .map { it.getSerializableExtra("media_content") as List<MediaContent> }.toList()

    /** Scrolls the list to the row at [position] and clicks it once it is laid out. */
    fun click(list: RecyclerView, position: Int) = host.click(list, position)

    companion object {
        // Null for an intent with no explicit component.
        fun Intent.target(): String? = component?.className
    }
}
