/*
 * Exercises the tickets screens against the stub server's JSON catalogue of shows, reading results
 * through the list adapters rather than the rendered rows. Every test first runs the app to the
 * intro, which registers the listener. It then opens the tickets home through the side menu or a
 * direct launch. From there it drives the tabs, the artist, venue and date pickers, and a show's
 * page. Expected show ids come from the catalogue, either listed directly or worked out from its
 * inDays offsets. Pickers finish and hand their result back, so pick() waits for the current
 * screen to change before results are checked.
 */
package com.ixranix.android.reco99fm.tickets

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.click
import com.ixranix.android.reco99fm.intro.IntroActivity
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ExecutorService
import com.ixranix.android.reco99fm.liveradio.AudioServiceBinding

/**
 * Jobs 17-19 against the stub server's catalogue: the tickets home from the side menu, the show search with its
 * pickers, and a show's page (from a list and from the "tickets/show" link).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TicketsTest {
    /**
     * A fresh AppHost per test; every host.* call below (server, config, screens, screenshots,
     * external intents) goes through it.
     */
    @get:Rule
    val host = AppHost()
    /**
     * A getter, so the application is looked up again on each use rather than once when the test
     * instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /** Android binds the screens' player service (AudioService, in the manifest). */
    @get:Rule
    val audio = AudioServiceBinding()

    /** The app's first run registers the listener (anonymously). */
    private fun signUp() {
        // Reaching the intro is the sign that the first start's anonymous registration has
        // finished.
        host.launch()
        host.awaitScreen(IntroActivity::class.java)
    }

    /** The tickets home as the side menu opens it (NavigationUtils.navigateBetweenActivity). */
    private fun home(): TicketsMainPageActivity {
        signUp()
        // Launched directly with an intent, the way the side menu's navigation would start it.
        host.launch(Intent(app, TicketsMainPageActivity::class.java))
        return host.awaitScreen(TicketsMainPageActivity::class.java)
    }

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * The two list kinds keep their items differently: ShowsAdapter holds a paged list that may be
     * null (read as empty), PopularShowsAdapter a data list. Any other adapter fails with its
     * description.
     */
    private fun ids(list: RecyclerView): List<String> = when (val adapter = list.adapter) {
        is ShowsAdapter -> adapter.currentList.orEmpty().map { it.showId }
        is PopularShowsAdapter -> adapter.data.map { it.showId }
        else -> error("$adapter")
    }

    private fun awaitShows(list: RecyclerView, vararg expected: String) {
        // The wait lets paging and network settle; the assert then gives a readable diff if the
        // ids never matched.
        host.settle(15_000) { ids(list) == expected.toList() }
        assertEquals(expected.toList(), ids(list))
    }

    /** Catalogue shows (ids) whose day lies from..to (yyyy/MM/dd), as the server dates them (inDays from today). */
    private fun showsBetween(from: Calendar, to: Calendar): List<String> {
        // Zero-padded yyyy/MM/dd strings sort in date order, so plain string comparison works; for
        // example 2024/03/09 < 2024/03/10 < 2024/04/01.
        val day = SimpleDateFormat("yyyy/MM/dd")
        return host.server.data().getAsJsonArray("shows").map { it.asJsonObject }.filter {
            // Each show's day is today plus its inDays, so the expected set moves with the real
            // date just as the server's does.
            val date = day.format(Calendar.getInstance().apply { add(Calendar.DATE, it["inDays"].asInt) }.time)
            date >= day.format(from.time) && date <= day.format(to.time)
        }.map { it["showId"].asString }
    }

    /** A picker started for a result finishes; the host hands the result to the screen that started it, as Android. */
    private fun pick(choose: () -> Unit) {
        // The picker is whatever screen is current before the choice; the wait ends once another
        // screen has become current.
        val picker = host.current
        choose()
        host.settle { it !== picker }
    }

    /**
     * Pre-order walk: the view itself first, then each child's subtree in child order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Searches only the rows currently attached to the RecyclerView, and `first` throws if no row
     * shows the text.
     */
    private fun RecyclerView.rowWith(text: String) =
        (0 until childCount).map { getChildAt(it) }.first { text in host.texts(it) }

    @Test
    fun sideMenuOpensTicketsHomeWithRecommendedShowsAndUpcomingShowsPageByPage() {
        // Six more shows in Israel: the upcoming list (20 a page) takes two pages.
        val catalogue = host.server.data().getAsJsonArray("shows")
        // Six copies of catalogue[2] with ids extra1..extra6 and inDays 50 to 55 push the upcoming
        // list past one page.
        val added = (1..6).map { "extra$it" }
        added.forEachIndexed { i, id ->
            catalogue.add(catalogue[2].asJsonObject.deepCopy().apply { addProperty("showId", id); addProperty("inDays", 50 + i) })
        }
        signUp()
        host.launch(Intent(app, MainActivity::class.java))
        val menuEntry = host.awaitScreen(MainActivity::class.java).findViewById<View>(R.id.rb_shows)
        assertEquals(View.VISIBLE, menuEntry.visibility)
        menuEntry.performClick()
        val home = host.awaitScreen(TicketsMainPageActivity::class.java)

        awaitShows(home.list(R.id.popular_recycler), "sh1", "sh2", "sh4", "sh12")
        // 19 listed shows plus the 6 added make 25, more than the 20 on a page, so the second page
        // must load for the wait to succeed.
        val inIsrael = listOf(1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 17, 18, 19, 21, 23, 24).map { "sh$it" } + added
        awaitShows(home.list(R.id.upcoming_list), *inIsrael.toTypedArray())
        assertTrue(host.describe().contains("נועה שחר בהופעה | היכל התרבות"))
        host.screenshot("tickets_home")
    }

    @Test
    fun tabsFilterTonightAndAbroadAndAnEmptyDayShowsNoShows() {
        val home = home()
        val popular = home.list(R.id.popular_recycler)
        val upcoming = home.list(R.id.upcoming_list)
        host.settle(15_000) { ids(upcoming).isNotEmpty() }

        // The tabs change both lists: tonight leaves only sh1, and abroad replaces the Israel
        // shows with the foreign ones.
        home.findViewById<View>(R.id.rb_tonight_shows).performClick()
        awaitShows(popular, "sh1")
        awaitShows(upcoming, "sh1")

        home.findViewById<View>(R.id.rb_shows_abroad).performClick()
        awaitShows(popular, "sh7", "sh20")
        awaitShows(upcoming, "sh7", "sh14", "sh16", "sh20", "sh22")

        // Nothing tonight: the empty state instead of the titles.
        host.server.data().getAsJsonArray("shows")[0].asJsonObject.addProperty("inDays", 1)
        home.findViewById<View>(R.id.rb_tonight_shows).performClick()
        awaitShows(popular)
        awaitShows(upcoming)
        host.settle(500)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty_layout).visibility)
        assertTrue(host.describe().contains("No shows found"))
        assertEquals(View.GONE, home.findViewById<View>(R.id.upcoming_title).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.popular_text).visibility)

        // A row that showed a hidden show (toDisplay false) shows the next show it is given.
        home.findViewById<View>(R.id.rb_shows_abroad).performClick()
        awaitShows(upcoming, "sh7", "sh14", "sh16", "sh20", "sh22")
        val adapter = upcoming.adapter as ShowsAdapter
        // A view holder made outside the list lets the same row be bound twice in a row.
        val row = adapter.onCreateViewHolder(upcoming, 0)
        // The flag is changed on the item itself, so the next bind reads toDisplay as false.
        adapter.currentList!![0]!!.toDisplay = false
        adapter.onBindViewHolder(row, 0)
        assertEquals(View.INVISIBLE, row.itemView.visibility)
        // Rebinding the same holder to the next item must make the row visible again; a row hidden
        // for one show must not stay hidden.
        adapter.onBindViewHolder(row, 1)
        assertEquals(View.VISIBLE, row.itemView.visibility)
    }

    @Test
    fun artistPickedOnTheHomeSearchOpensTheArtistsShows() {
        val home = home()
        home.findViewById<View>(R.id.tickets_search_view).findViewById<View>(R.id.tv_artist).performClick()
        val artists = host.awaitScreen(ArtistsActivity::class.java)
        host.settle(15_000) { host.describe().contains("הנוסעים | דקל") }
        assertTrue(host.describe().contains("Popular artists | נועה שחר | להקת החוף | רועי גל | מאיה אורן | הנוסעים | דקל"))
        host.screenshot("tickets_artists")

        // One letter filters the alphabetic list; three names match, and the popular list is
        // hidden while the search runs.
        artists.findViewById<EditText>(R.id.et_search_artist).setText("ד")
        val found = artists.list(R.id.alphabetic_artists_list)
        // Flattens the texts of every attached row of the filtered list, in row order.
        val names = { (0 until found.childCount).flatMap { host.texts(found.getChildAt(it)) } }
        host.settle(15_000) { names() == listOf("דקל", "המגדלור", "טל ירדן") }
        assertEquals(listOf("דקל", "המגדלור", "טל ירדן"), names())
        assertEquals(View.GONE, artists.findViewById<View>(R.id.artists_list).visibility)
        pick { found.rowWith("דקל").performClick() }

        val results = host.awaitScreen(SearchResultsActivity::class.java)
        awaitShows(results.list(R.id.search_results_recycler), "sh8", "sh20")
        assertEquals("דקל", results.findViewById<TextView>(R.id.tv_artist).text.toString())
        // The artist chosen also shows in the home's overlay search bar, not only on the results
        // screen.
        assertEquals("דקל", home.findViewById<View>(R.id.tickets_search_view_over).findViewById<TextView>(R.id.tv_artist).text.toString())
    }

    @Test
    fun venuePickedOnTheHomeSearchOpensItsShowsAndTextMatchingNothingShowsNoShows() {
        val home = home()
        home.findViewById<View>(R.id.tickets_search_view).findViewById<View>(R.id.tv_where).performClick()
        val places = host.awaitScreen(ShowsLocationsActivity::class.java)
        // The first RecyclerView found in pre-order under places_list holds the city and venue
        // rows.
        val rows = views(places.findViewById(R.id.places_list)).filterIsInstance<RecyclerView>().first()
        // At least four rows are needed for the first four rows to be checked.
        host.settle(15_000) { rows.childCount > 3 }
        // A city's row, then its venues by their (Hebrew) names with the city.
        assertEquals(listOf(listOf("תל אביב"), listOf("היכל התרבות", "תל אביב"), listOf("הבארבי", "תל אביב"), listOf("ירושלים")),
            (0..3).map { host.texts(rows.getChildAt(it)) })
        host.screenshot("tickets_venues")
        pick { rows.rowWith("היכל התרבות").performClick() }

        val results = host.awaitScreen(SearchResultsActivity::class.java)
        val list = results.list(R.id.search_results_recycler)
        awaitShows(list, "sh1", "sh8", "sh15", "sh24")
        assertEquals("היכל התרבות", results.findViewById<TextView>(R.id.tv_where).text.toString())

        // Free text that matches no show turns the venue results into the empty state.
        results.findViewById<EditText>(R.id.et_free_search).setText("zzz")
        results.findViewById<View>(R.id.btn_search).performClick()
        awaitShows(list)
        host.settle(500)
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.empty_layout).visibility)
        assertTrue(host.describe().contains("No shows found"))
    }

    @Test
    fun dateRangeFromTheCalendarReachesTheServerInOrder() {
        val home = home()
        val search = home.findViewById<View>(R.id.tickets_search_view)
        search.findViewById<View>(R.id.tv_when).performClick()
        host.settle(300)
        // `single()` fails if the date-range dialog is missing or was added twice.
        val dialog = (home as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<DateRangePickerDialog>().single()
        val calendar = dialog.requireView()
        // The 1st to the 10th of next month.
        views(calendar).filterIsInstance<TextView>().first { it.text == "›" }.performClick()
        // Day cells are the views tagged with a Calendar, in layout pre-order, so days[0] and
        // days[9] are the 1st and the 10th.
        val days = views(calendar).filter { it.tag is Calendar }
        days[0].performClick()
        days[9].performClick()
        val (from, to) = days[0].tag as Calendar to days[9].tag as Calendar
        // The dialog's window is drawn by hand into a PNG under the relative target/screens path.
        dialog.dialog!!.window!!.decorView.let {
            val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            it.draw(Canvas(bitmap))
            File("target/screens/tickets_dates.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        calendar.findViewById<View>(R.id.choose_dates).performClick()
        host.settle(500)
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.btn_clean_dates).visibility)
        val day = SimpleDateFormat("dd/MM/yy")
        // The chosen range reads as "dd/MM/yy-dd/MM/yy", built from the same two Calendar tags
        // that were clicked.
        assertEquals(day.format(from.time) + "-" + day.format(to.time), search.findViewById<TextView>(R.id.tv_when).text.toString())
        search.findViewById<View>(R.id.btn_search).performClick()

        val results = host.awaitScreen(SearchResultsActivity::class.java)
        val list = results.list(R.id.search_results_recycler)
        // The expected ids are worked out from the catalogue's inDays, so the range in the request
        // must have reached the server as from, then to.
        awaitShows(list, *showsBetween(from, to).toTypedArray())
        host.screenshot("tickets_results")

        // Leaving the results ends their list's fetch threads.
        val fetch = PagedList::class.java.getDeclaredField("mBackgroundThreadExecutor").apply { isAccessible = true }
            .get((list.adapter as ShowsAdapter).currentList) as ExecutorService
        results.onBackPressed()
        host.awaitScreen(TicketsMainPageActivity::class.java)
        assertTrue(fetch.isShutdown)
    }

    @Test
    fun showFromTheHomeBuysSharesAndListsTheArtistsOtherShows() {
        val home = home()
        val popular = home.list(R.id.popular_recycler)
        awaitShows(popular, "sh1", "sh2", "sh4", "sh12")
        // Position 0 of the popular list is sh1, as the wait above established.
        popular.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val show = host.awaitScreen(ShowActivity::class.java)
        awaitShows(show.list(R.id.list), "sh7", "sh19")
        host.settle(500)
        val texts = host.describe()
        assertTrue(texts, texts.contains("נועה שחר בהופעה | היכל התרבות, תל אביב"))
        assertTrue(texts, texts.contains("Starts at 21:00"))
        assertTrue(texts, texts.contains("Other shows of נועה שחר:"))
        assertEquals(View.GONE, show.findViewById<View>(R.id.sold_out).visibility)
        host.screenshot("tickets_show")

        show.findViewById<View>(R.id.purchase_tickets).performClick()
        host.settle(300)
        // Buying opens exactly one outside intent, whose data is sh1's purchase link.
        assertEquals(Uri.parse("https://tickets.radio.example/show/sh1"), host.external.single().data)

        show.findViewById<View>(R.id.share).performClick()
        // Sharing adds a second outside intent once its link has been built; the wait allows for
        // that build.
        host.settle(15_000) { host.external.size == 2 }
        val shared = host.external[1].getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is a URL whose "link" parameter holds the tickets/show deep link, ending
        // in the show id.
        val link = Uri.parse(shared).getQueryParameter("link")!!
        assertTrue(link, link.startsWith("https://radio.example/tickets/show/"))
        assertEquals("sh1", Uri.parse(link).lastPathSegment)
    }

    @Test
    fun soldOutShowFromTheUpcomingListHasNoOtherShows() {
        val upcoming = home().list(R.id.upcoming_list)
        host.settle(15_000) { "sh11" in ids(upcoming) }
        // Clicks sh11 by its adapter position, found from the ids after the wait made sure sh11 is
        // loaded.
        host.click(upcoming, ids(upcoming).indexOf("sh11"))
        val show = host.awaitScreen(ShowActivity::class.java)
        // A sold-out show lists no other shows, and both the title and the list are hidden.
        awaitShows(show.list(R.id.list))
        host.settle(500)
        assertTrue(host.describe().contains("הקשת בהופעה | אודיטוריום חיפה, חיפה"))
        assertEquals(View.VISIBLE, show.findViewById<View>(R.id.sold_out).visibility)
        assertEquals(View.GONE, show.findViewById<View>(R.id.other_show_title).visibility)
        assertEquals(View.GONE, show.findViewById<View>(R.id.list).visibility)
    }
}
