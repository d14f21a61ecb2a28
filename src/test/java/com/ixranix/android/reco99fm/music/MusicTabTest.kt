/*
 * Drives the music tab under Robolectric and checks what its carousels, genre and specials lists
 * show and where each tap leads. Each test opens the main screen through the MainTabs rule. It
 * then waits with tabs.await until the asynchronously loaded adapters reach the sizes the server
 * data gives. Finally it compares ids read back from adapter data through the carousel and
 * pagedIds helpers. Tests that need other data edit tabs.host.server.data() before the app is
 * opened, so those edits come before tabs.open(). Playback checks call tabs.played() once before a
 * tap, so the next call returns only the queue that tap started.
 */
package com.ixranix.android.reco99fm.music

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.MainTabs
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.view.LogisterActivity
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.music.adapter.GenresAdapter
import com.ixranix.android.reco99fm.music.adapter.SpecialsAdapter
import com.ixranix.android.reco99fm.music.adapter.SpecialsAdapterLite
import com.ixranix.android.reco99fm.music.view.MusicFragment
import com.ixranix.android.reco99fm.music.view.MusicFragmentLite
import com.ixranix.android.reco99fm.music.view.OpenPlayerActivityLite
import com.ixranix.android.reco99fm.music.view.PlaylistActivity
import com.ixranix.android.reco99fm.music.view.ShowAllActivity
import com.ixranix.android.reco99fm.music.view.ShowAllCategoriesActivity
import com.ixranix.android.reco99fm.music.view.SimilarPlaylistsActivity
import com.ixranix.android.reco99fm.music.view.SpecialsFragmentLite
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewModel
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewState
import com.ixranix.android.reco99fm.myMusic.CarouselAdapter
import com.ixranix.android.reco99fm.myMusic.MusicCarousel
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ExecutorService

/**
 * The music tab (job 14) from the main screen's footer: the server's carousels, genres and specials, a genre's
 * playlists with their paged "show all", every genre ("show all categories"), a playlist's songs screen with its
 * paged similar playlists; on a tablet, the moods tab that plays the tapped mood at once and the specials tab.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MusicTabTest {
    /**
     * JUnit rule that gives each test the app host, its server data, and the helpers to open the
     * main screen, reach a tab's fragment, tap list rows, wait on a condition and read what was
     * sent to playback.
     */
    @get:Rule
    val tabs = MainTabs()

    /**
     * Reaches through a MusicCarousel to its inner carousel_recycler and returns the
     * CarouselAdapter's data, so asserts compare item ids rather than views; the cast fails the
     * test if that adapter is of another type or not set.
     */
    private fun carousel(view: View, id: Int) =
        (view.findViewById<MusicCarousel>(id).findViewById<RecyclerView>(R.id.carousel_recycler).adapter as CarouselAdapter).data

    /**
     * Reads a paged screen's current PagedList, treating a missing list as empty, and maps each
     * row to its originalId. A row is either a playlist or a category; any other type fails the
     * cast.
     */
    private fun pagedIds(list: RecyclerView) = (list.adapter as PagedListAdapter<*, *>).currentList.orEmpty().map {
        if (it is PlaylistItemResponse) it.originalId else (it as PromotionsCategoriesResponse).originalId
    }

    /**
     * Leaves the caller on a loaded tab: it blocks until the hits carousel holds 8 items and the
     * second carousel 4, the sizes the server data serves.
     */
    private fun openMusic(): View {
        tabs.open()
        val view = tabs.tab<MusicFragment>(MainActivity.MUSIC).requireView()
        tabs.await("carousels") { carousel(view, R.id.hits_carousel).size == 8 && carousel(view, R.id.boaz_cohen).size == 4 }
        return view
    }

    @Test
    fun musicTabShowsTheServersPromotionsAndAGenresPlaylistsWithTheirPagedShowAll() {
        val view = openMusic()
        val genres = view.findViewById<RecyclerView>(R.id.genres_recycler)
        val specials = view.findViewById<RecyclerView>(R.id.specials_recycler)
        // The genres adapter starts out with placeholder rows, so waiting until none is a
        // placeholder waits for the real genres; the specials count alone shows they have loaded.
        tabs.await("genres and specials") {
            (genres.adapter as GenresAdapter).data.none { it.isPlaceholder } && (specials.adapter as SpecialsAdapter).itemCount == 3
        }
        tabs.host.screenshot("music")

        assertEquals((1..8).map { "h$it" }, carousel(view, R.id.hits_carousel).map { it.id })
        assertEquals(listOf("b1", "b2", "b3", "b4"), carousel(view, R.id.boaz_cohen).map { it.id })
        // The decade carousel loads apart from the two carousels openMusic waits for, so it needs
        // its own wait.
        tabs.await("decade hits") { carousel(view, R.id.new_carousel).size == 4 }
        assertEquals("להיטי העשור", view.findViewById<MusicCarousel>(R.id.new_carousel).findViewById<TextView>(R.id.carousel_title).text)
        assertEquals(listOf("21", "22", "23", "24"), (genres.adapter as GenresAdapter).data.map { it.originalId })
        assertEquals(listOf("51", "52", "53"), (specials.adapter as SpecialsAdapter).data.map { it.originalId })
        // fewer than eight genres or specials: no "show all" for them
        assertEquals(View.GONE, view.findViewById<View>(R.id.genres_show_all).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.specials_show_all).visibility)

        // Tapping the first genre (id 21) fills genres_carousel with 10 playlists, although the
        // category holds 22; the rest are reached only through "show all".
        tabs.click(genres, 0)
        tabs.await("rock playlists") { carousel(view, R.id.genres_carousel).size == 10 }
        assertEquals((1..10).map { "r$it" }, carousel(view, R.id.genres_carousel).map { it.id })

        // The carousel's own show_all button opens ShowAllActivity for the genre just tapped.
        view.findViewById<MusicCarousel>(R.id.genres_carousel).findViewById<View>(R.id.show_all).performClick()
        val all = tabs.host.awaitScreen(ShowAllActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        // the category's 22 playlists: a page of 20, then the last two
        tabs.await("second page") { pagedIds(all).size == 22 }
        assertEquals((1..22).map { "r$it" }, pagedIds(all))

        // leaving the screen ends its list's fetch threads
        val fetch = PagedList::class.java.getDeclaredField("mBackgroundThreadExecutor").apply { isAccessible = true }
            .get((all.adapter as PagedListAdapter<*, *>).currentList) as ExecutorService
        // The executor is read from the paged list before back is pressed, so the check below
        // looks at the very executor that list used.
        tabs.host.current.onBackPressed()
        tabs.host.awaitScreen(MainActivity::class.java)
        assertTrue(fetch.isShutdown)

        // a genre tapped just before the app is opened anew (its screens closed) scrolls no closed screen
        tabs.click(genres, 1)
        // Clearing the task with NEW_TASK and CLEAR_TASK closes the open screens while the genre's
        // load may still be pending. No assert follows: the test only requires that this sequence
        // raises nothing.
        tabs.host.launch(AppHost.launcherIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * Appending six category ids to promotion "3" takes the genres from 4 to 10. That passes the
     * count at which genres_show_all is shown, so the test can open the full list.
     */
    @Test
    fun showAllCategoriesListsEveryGenreAndOpensOne() {
        (tabs.host.server.data().getAsJsonObject("promotions").getAsJsonObject("3")["categories"] as JsonArray)
            .apply { listOf("51", "52", "53", "11", "41", "61").forEach { add(it) } }
        val view = openMusic()
        // The button's visibility is set only once the genres arrive, so it has to be waited on.
        tabs.await("genres' show all") { view.findViewById<View>(R.id.genres_show_all).visibility == View.VISIBLE }

        view.findViewById<View>(R.id.genres_show_all).performClick()
        val all = tabs.host.awaitScreen(ShowAllCategoriesActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        // The 10 rows are the four genres first, then the six appended ids in the order they were
        // added, which shows the screen keeps the server's order.
        tabs.await("genres") { pagedIds(all).size == 10 }
        assertEquals(listOf("21", "22", "23", "24", "51", "52", "53", "11", "41", "61"), pagedIds(all))

        // Row 4 is "51", the first appended id; its screen's title and its three playlists are
        // checked.
        tabs.click(all, 4)
        val soundtracks = tabs.host.awaitScreen(ShowAllActivity::class.java)
        assertEquals("פסקולים", soundtracks.findViewById<TextView>(R.id.show_all_title).text)
        val list = soundtracks.findViewById<RecyclerView>(R.id.recycler)
        tabs.await("soundtracks") { pagedIds(list).size == 3 }
        assertEquals(listOf("sa1", "sa2", "sa3"), pagedIds(list))
    }

    @Test
    fun playlistScreenListsItsSongsPlaysLikesAndPagesItsSimilarPlaylists() {
        val view = openMusic()
        val genres = view.findViewById<RecyclerView>(R.id.genres_recycler)
        tabs.await("genres") { (genres.adapter as GenresAdapter).data.none { it.isPlaceholder } }
        tabs.click(genres, 0)
        tabs.await("rock playlists") { carousel(view, R.id.genres_carousel).size == 10 }
        val rock = view.findViewById<MusicCarousel>(R.id.genres_carousel).findViewById<RecyclerView>(R.id.carousel_recycler)
        // A RecyclerView binds its rows only after layout, so the first row's holder may be null
        // until a pass has run.
        tabs.await("first playlist") { rock.findViewHolderForAdapterPosition(0) != null }
        // The click goes to content_container inside the row, and it opens the playlist r1.
        rock.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.content_container).performClick()

        val playlist = tabs.host.awaitScreen(PlaylistActivity::class.java)
        val songs = playlist.findViewById<RecyclerView>(R.id.playlist_songs_recycler)
        tabs.await("songs") { (songs.adapter?.itemCount ?: 0) == 3 }
        tabs.host.screenshot("playlist")
        assertEquals("רוק בבוקר", playlist.findViewById<TextView>(R.id.playlist_name).text)
        // Each song row's first text is taken as its song name, in list order.
        assertEquals(listOf("לב פתוח", "דרך ארוכה", "קפה של בוקר"),
            (0 until 3).map { tabs.host.texts(songs.findViewHolderForAdapterPosition(it)!!.itemView).first() })

        // play: this playlist first, then the rest of the carousel it was opened from
        tabs.played()
        // The earlier bare played() call emptied the record, so single() below sees just the queue
        // this play tap starts.
        playlist.findViewById<View>(R.id.exo_play).performClick()
        val queue = tabs.played().single().map { (it as OneTrackMediaContent).id }
        assertEquals("r1", queue.first())
        // Only r1's place is checked; the other nine are compared as a set, so their order does
        // not matter.
        assertEquals((1..10).map { "r$it" }.toSet(), queue.toSet())

        // similar playlists: the category's 21 others, the second page after the first (not page 1 again)
        playlist.findViewById<View>(R.id.similar_playlists_image).performClick()
        val similar = tabs.host.awaitScreen(SimilarPlaylistsActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        // The wait ends at 21 or more ids, but the assert needs exactly r2 through r22: r1, the
        // open playlist, is left out, and a page loaded twice would add ids and fail the equality.
        tabs.await("second page") { pagedIds(similar).size >= 21 }
        assertEquals((2..22).map { "r$it" }, pagedIds(similar))

        // like: an anonymous listener is sent to sign up, to come back to this playlist
        tabs.host.current.onBackPressed()
        tabs.host.awaitScreen(PlaylistActivity::class.java)
        // The like button is shown only after the screen comes back and finishes loading, hence
        // the wait.
        tabs.await("like") { playlist.findViewById<View>(R.id.like_content).visibility == View.VISIBLE }
        playlist.findViewById<View>(R.id.like_content).performClick()
        // An anonymous tap lands on the sign-up screen. The two preferences below record the
        // screen to return to and the content whose like is pending.
        tabs.host.awaitScreen(LogisterActivity::class.java)
        assertEquals("playlist", EcoPreferences.getInstance().returnTo)
        assertEquals("r1", EcoPreferences.getInstance().contentToLike)
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-mdpi")
    fun tabletMoodsTabPlaysTheTappedMood() {
        // the tablet shows its moods from eight on
        tabs.host.server.data().getAsJsonArray("moods")[1].asJsonObject.getAsJsonArray("subs").apply {
            // One mood is added with an empty playlists array, the kind that must play nothing
            // below, and four more with one playlist each (h5 through h8).
            add(JsonParser.parseString("""{"originalId":"s24","title":"שקט","description":"","playlists":[]}"""))
            (5..8).forEach { add(JsonParser.parseString("""{"originalId":"s2$it","title":"מצב $it","description":"","playlists":["h$it"]}""")) }
        }
        tabs.open()
        // On the tablet, tab index 2 holds MusicFragmentLite, whose list shows the moods.
        val moods = tabs.tab<MusicFragmentLite>(2).requireView().findViewById<RecyclerView>(R.id.list)
        tabs.await("moods") { (moods.adapter?.itemCount ?: 0) == 8 }
        // a mood's row takes no tap in its first second (the app's clock, not the machine's)
        val second = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // Moving the main looper's clock on a second after the list loads takes its rows past the
        // window in which they ignore taps.
        second()
        tabs.host.screenshot("music_tablet")
        tabs.played()
        // a mood with no playlists plays nothing
        tabs.click(moods, 3)
        // The settle gives any playback request time to arrive before played() is read. The extra
        // second of looper time keeps the next tap outside the one-second window.
        tabs.host.settle(1000)
        second()
        assertEquals(emptyList<Any>(), tabs.played())
        tabs.click(moods, 1)
        tabs.host.awaitScreen(OpenPlayerActivityLite::class.java)
        // The tapped mood opens the tablet player, and its queue's ids are compared as a set, so
        // their order is not checked.
        assertEquals(setOf("j3", "p2", "sc1"), tabs.played().single().map { (it as OneTrackMediaContent).id }.toSet())
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-mdpi")
    fun tabletSpecialsTabShowsTheServersSpecialsAndPlaysTheTappedOne() {
        // the tablet shows its specials from eight on
        (tabs.host.server.data().getAsJsonObject("promotions").getAsJsonObject("4")["categories"] as JsonArray)
            .apply { listOf("21", "22", "23", "24", "11").forEach { add(it) } }
        tabs.open()
        // Tab index 3 on the tablet is SpecialsFragmentLite.
        val fragment = tabs.tab<SpecialsFragmentLite>(3)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        // Wrapper entries are mixed into the adapter's data, so the ids helper drops them to count
        // only real specials.
        val ids = { (list.adapter as SpecialsAdapterLite).data.filter { !it.isWrapper }.map { it.originalId } }
        tabs.await("specials") { list.visibility == View.VISIBLE && ids().size == 8 }
        // The settle lets the images and layout finish before the screenshot.
        tabs.host.settle(1000)
        tabs.host.screenshot("specials_tablet")
        assertEquals(listOf("51", "52", "53", "21", "22", "23", "24", "11"), ids())
        // the wrapper stays whichever answer comes first; the specials' answer after the wrapper's keeps it in front
        val data = { (list.adapter as SpecialsAdapterLite).data }
        tabs.await("wrapper") { data().any { it.isWrapper } }
        // With the fragment as owner, ViewModelProvider returns the fragment's own MusicViewModel,
        // so setting its live data drives the visible list.
        val model = ViewModelProvider(fragment).get(MusicViewModel::class.java)
        // Sending the Specials state again, without wrappers, stands for the specials' answer
        // arriving after the wrapper's. The two asserts then require the wrapper still first and 9
        // entries: the 8 specials plus one wrapper.
        model.mLiveData.value = MusicViewState.Specials(data().filter { !it.isWrapper })
        assertTrue(data().first().isWrapper)
        assertEquals(9, data().size)

        // a special whose playlists can't be read shows the screen's error
        tabs.host.server.data().getAsJsonArray("playlists").map { it.asJsonObject }.first { it["category"].asString == "52" }
            .add("nameHe", JsonObject())
        // Replacing nameHe with an object in category 52's first playlist makes that playlist
        // unreadable. Tapping 52 must then bring a GeneralDialog into the fragment's child
        // fragments.
        tabs.click(list, data().indexOfFirst { it.originalId == "52" })
        tabs.await("error") { fragment.childFragmentManager.fragments.any { it is GeneralDialog } }
        tabs.played()
        // The position of "51" is looked up again in the current data, as the wrapper may have
        // moved the rows.
        tabs.click(list, (list.adapter as SpecialsAdapterLite).data.indexOfFirst { it.originalId == "51" })
        tabs.host.awaitScreen(OpenPlayerActivityLite::class.java)
        assertEquals(setOf("sa1", "sa2", "sa3"), tabs.played().single().map { (it as OneTrackMediaContent).id }.toSet())
    }
}
