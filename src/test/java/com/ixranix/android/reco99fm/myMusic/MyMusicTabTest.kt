package com.ixranix.android.reco99fm.myMusic

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.ixranix.android.reco99fm.MainTabs
import com.ixranix.android.reco99fm.call
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.view.LogisterActivity
import com.ixranix.android.reco99fm.liveradio.StillAudioTrack
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.music.view.PlaylistActivity
import com.ixranix.android.reco99fm.music.view.ShowAllActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

/**
 * The My Music tab (job 15) of the main screen: the server's playlists for this time of day under its welcome
 * titles, what the listener heard last (played from the music tab), the sign-in prompt in place of an anonymous
 * listener's likes, and the moods: categories, their subcategories and a subcategory's playlists with a paged
 * "show all".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyMusicTabTest {
    @get:Rule
    val tabs = MainTabs()

    /**
     * The view with [id] holds a carousel_recycler whose adapter is a CarouselAdapter.
     */
    private fun View.carousel(id: Int) =
        (findViewById<View>(id).findViewById<RecyclerView>(R.id.carousel_recycler).adapter as CarouselAdapter).data

    private fun ids(list: RecyclerView) = (list.adapter as CarouselAdapter).data.map { it.id }

    private fun openMyMusic(): MyMusicFragment {
        tabs.open()
        return tabs.tab(MainActivity.MY_MUSIC)
    }

    /** Plays the music tab's hit at [position] from its songs screen, until the server has the listen. */
    private fun playHit(position: Int) {
        tabs.openHit(position).findViewById<View>(R.id.exo_play).performClick()
        // The id is the content the songs screen was opened for, taken from its intent extra.
        val id = (tabs.host.current as PlaylistActivity).intent.getStringExtra("current_media_content_id")
        tabs.await("listen to $id") {
            tabs.service!!.deliver()
            // Done only when the server's listened list holds the quoted id, not when the UI
            // changes.
            tabs.host.call("GET", "/api/v1/user/listened-content/one_track_playlist").second.contains("\"$id\"")
        }
        // Returns to the main screen, so the next playHit starts from the tabs again.
        tabs.host.current.onBackPressed()
        tabs.host.awaitScreen(MainActivity::class.java)
    }

    @Test
    @Config(shadows = [StillAudioTrack::class])
    fun myMusicShowsTheTimeOfDayWhatWasHeardTheSignInPromptAndTheMoods() {
        tabs.open()
        // The hit at position 1 is expected as "h2" in the last-heard carousel below.
        playHit(1)
        val my = tabs.tab<MyMusicFragment>(MainActivity.MY_MUSIC)
        val view = my.requireView()
        // My Music fetches last heard on each return; the first fetch is shown before the next play, or its late
        // answer could land after the second fetch and hide the second playlist (seen once in CI)
        tabs.await("first heard") { view.carousel(R.id.last_heard_carousel).any { it.id == "h2" } }
        playHit(2)
        tabs.tab<MyMusicFragment>(MainActivity.MY_MUSIC)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Picks the day part covering the current hour: fromHour is inclusive, toHour exclusive.
        // When from >= to, the range wraps midnight, e.g. 22 to 6 covers 22, 23 and 0 to 5.
        // first() throws if no part covers the hour.
        val now = tabs.host.server.data().getAsJsonArray("dayTimes").map { it.asJsonObject }.first {
            val from = it["fromHour"].asInt
            val to = it["toHour"].asInt
            if (from < to) hour in from until to else hour >= from || hour < to
        }
        val dayPart = view.findViewById<RecyclerView>(R.id.part_of_day_recycler)
        // The day-part carousel must list the part's playlists in the server's order.
        tabs.await("time of day") { ids(dayPart) == now.getAsJsonArray("playlists").map { it.asString } }
        assertEquals(now["welcomeTitle"].asString, view.findViewById<TextView>(R.id.main_title).text)
        // The subtitle is title and subTitle joined by a newline.
        assertEquals(now["title"].asString + "\n" + now["subTitle"].asString, view.findViewById<TextView>(R.id.main_subtitle).text)
        // the two played playlists among those the server lists: when a playlist ends, the player goes on to the next
        // hit, and the app reports that one too (on a loaded machine: h2, h7, h3)
        tabs.await("last heard") { view.carousel(R.id.last_heard_carousel).map { it.id }.containsAll(listOf("h2", "h3")) }

        // nothing liked, and anonymous: the empty carousel asks to sign in
        val liked = view.findViewById<View>(R.id.liked_carousel).findViewById<TextView>(R.id.empty_layout_title)
        // The text becomes Spanned only once the sign-in link is set; before that it is plain.
        tabs.await("sign-in prompt") { liked.text is Spanned }
        tabs.host.screenshot("my_music")
        (liked.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(liked) }
        tabs.host.awaitScreen(LogisterActivity::class.java)
        // returnTo "main" makes sign-in come back to the main screen.
        assertEquals("main", EcoPreferences.getInstance().returnTo)
        tabs.host.current.onBackPressed()
        tabs.host.awaitScreen(MainActivity::class.java)

        // moods: a category's subcategories, then a subcategory's first eight playlists
        val categories = view.findViewById<RecyclerView>(R.id.categories_recycler)
        tabs.await("categories") { (categories.adapter as CategoriesAdapter).data.map { it.originalId } == listOf("m1", "m2", "m3") }
        // Position 1 is the second category, m2, whose subcategories are s21 to s23.
        tabs.click(categories, 1)
        val subs = view.findViewById<RecyclerView>(R.id.subcategories_recycler)
        tabs.await("subcategories") { (subs.adapter as SubCategoriesAdapter).itemCount == 3 }
        assertEquals(listOf("s21", "s22", "s23"), (subs.adapter as SubCategoriesAdapter).data.map { it.originalId })
        tabs.click(subs, 0)
        val moods = view.findViewById<RecyclerView>(R.id.mood_recycler)
        // The tab shows only the first eight of the subcategory's playlists.
        tabs.await("mood playlists") { ids(moods).size == 8 }
        assertEquals((1..8).map { "r$it" }, ids(moods))
        assertEquals("לכביש הפתוח", view.findViewById<TextView>(R.id.mood_title).text)

        // all 24 of them, in pages of 20
        view.findViewById<View>(R.id.show_all_moods).performClick()
        val all = tabs.host.awaitScreen(ShowAllActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        val paged = { (all.adapter as PagedListAdapter<*, *>).currentList.orEmpty().map { (it as PlaylistItemResponse).originalId } }
        // Waiting for 24 items means the second page of 20 has loaded: r1 to r22, then b1 and h2.
        tabs.await("second page") { paged().size == 24 }
        assertEquals((1..22).map { "r$it" } + listOf("b1", "h2"), paged())
    }

    @Test
    fun noDayPartHidesItsTitlesShortMoodsHaveNoShowAllAndCarouselTabsAskForPro() {
        // An empty dayTimes array leaves no day part to show, so its titles and carousel hide.
        tabs.host.server.data().add("dayTimes", JsonArray())
        // Blanks the image of the third mood's first subcategory (s31), which the picture check
        // below uses.
        tabs.host.server.data().getAsJsonArray("moods")[2].asJsonObject.getAsJsonArray("subs")[0].asJsonObject.addProperty("image", "")
        val my = openMyMusic()
        val view = my.requireView()
        tabs.await("no time of day") { view.findViewById<View>(R.id.titles_container).visibility == View.GONE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.part_of_day_recycler).visibility)

        val categories = view.findViewById<RecyclerView>(R.id.categories_recycler)
        tabs.await("categories") { (categories.adapter as CategoriesAdapter).data.size == 3 }
        tabs.click(categories, 1)
        val subs = view.findViewById<RecyclerView>(R.id.subcategories_recycler)
        tabs.click(subs, 1)
        val moods = view.findViewById<RecyclerView>(R.id.mood_recycler)
        // Only three playlists, so there is no show-all button.
        tabs.await("mood playlists") { ids(moods) == listOf("j3", "p2", "sc1") }
        assertEquals(View.GONE, view.findViewById<View>(R.id.show_all_moods).visibility)

        // a subcategory with no image shows none, not the picture its row showed before
        val picture = { subs.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.category_image)?.drawable }
        // The first row is first drawn with a picture, so the later null proves the row was
        // cleared on rebind, not that it never loaded.
        tabs.await("picture") { picture() != null }
        tabs.click(categories, 2)
        // Also waits for s31 to be bound at position 0, or a null picture could come from the old
        // data.
        tabs.await("no picture") {
            (subs.adapter as SubCategoriesAdapter).data.firstOrNull()?.originalId == "s31" && subs.findViewHolderForAdapterPosition(0) != null && picture() == null
        }

        // Songs from the last-heard carousel are for Pro users only; the dialog sits under the
        // "show" tag in the fragment's child manager.
        view.findViewById<View>(R.id.last_heard_carousel).findViewById<View>(R.id.songs).performClick()
        tabs.await("dialog") { my.childFragmentManager.findFragmentByTag("show")?.view != null }
        val dialog = my.childFragmentManager.findFragmentByTag("show") as GeneralDialog
        assertEquals(listOf("This feature is for Pro users", "To use it, choose a Pro plan", "Choose Pro"),
            tabs.host.texts(dialog.requireView()).take(3))
    }
}
