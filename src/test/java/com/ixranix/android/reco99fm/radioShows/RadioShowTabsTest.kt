/*
 * Runs the main screen's radio-show tabs against the test server through the MainTabs rule. Each
 * show fragment holds a ViewPager of two ProgramsListFragments, whose arguments carry the category
 * ids they page; the helpers reach those lists, read a list's loaded ids, and drive the search box
 * and the month picker. Playing a row is checked through tabs.played(), called once before the tap
 * so the later single() sees only the queue that tap handed to the player. The tablet test reaches
 * the Lite fragments at tab positions 1 and 4 and expects the Lite player.
 */
package com.ixranix.android.reco99fm.radioShows

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixranix.android.reco99fm.MainTabs
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.music.view.OpenPlayerActivity
import com.ixranix.android.reco99fm.music.view.OpenPlayerActivityLite
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

/**
 * The radio-show tabs (job 16) of the main screen: the header from the stored program, a paged list per tab of the
 * show's category ids, text and month search (with the archive's ids added on Tal and Aviad), playing a program
 * (the rest of the list after it, then the player) and downloading one; on a tablet, the tabs' lists.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RadioShowTabsTest {
    @get:Rule
    val tabs = MainTabs()

    /** The show's two tabs: full programs, then selected parts. */
    private fun lists(show: EcoProBaseFragment<*>): List<ProgramsListFragment> {
        val pager = show.requireView().findViewById<ViewPager>(R.id.show_pager)
        // Positions 0 and 1 of the pager's adapter; the cast fails if either page is not a
        // ProgramsListFragment.
        return (0..1).map { (pager.adapter as PagerAdapter).getItem(it) as ProgramsListFragment }
    }

    private fun ProgramsListFragment.list() = requireView().findViewById<RecyclerView>(R.id.list)

    /**
     * orEmpty gives an empty list before the first page has arrived.
     */
    private fun ProgramsListFragment.ids() = (list().adapter as ProgramsPagedAdapter).currentList.orEmpty().map { it.id }

    private fun search(show: EcoProBaseFragment<*>, term: String) {
        // Sets the text and fires the IME search action, the path the keyboard's search key takes.
        show.requireView().findViewById<EditText>(R.id.search_input).apply { setText(term) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Picks [month] of [year] in the month picker the date field opens. */
    private fun searchMonth(show: EcoProBaseFragment<*>, year: Int, month: Int) {
        show.requireView().findViewById<View>(R.id.date_selector).performClick()
        tabs.host.settle(300)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Walks the dialog's view tree depth-first, collecting every NumberPicker in layout order;
        // the destructuring below takes the first as months and the second as years.
        fun pickers(v: View): List<NumberPicker> =
            if (v is NumberPicker) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { pickers(g.getChildAt(it)) } }.orEmpty()
        val (months, years) = pickers(dialog.window!!.decorView)
        // Given straight from Calendar.MONTH, which is zero-based.
        months.value = month
        years.value = year
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun talAndAviadTabListsItsCategoriesSearchesAndPlaysAProgram() {
        tabs.open()
        val show = tabs.tab<RadioShowFragment>(MainActivity.TAL_AND_AVIAD)
        val view = show.requireView()
        assertEquals(listOf("טל ואביעד", "מהארכיון", "תיאור התכנית ארכיון"),
            listOf(R.id.show_title, R.id.show_subtitle, R.id.show_description).map { view.findViewById<TextView>(it).text })
        val (full, selected) = lists(show)
        // Categories argument per tab: 8 for full programs, 12 for selected parts.
        assertEquals(listOf(listOf("8"), listOf("12")), listOf(full, selected).map { it.requireArguments().getStringArrayList("categories") })
        // Twenty rows in each list are needed before the screenshot and before comparing the first
        // 20 ids.
        tabs.await("programs") { full.ids().size >= 20 && selected.ids().size >= 20 }
        tabs.host.screenshot("tal_and_aviad")
        assertEquals((1..20).map { "ts$it" }, selected.ids().take(20))

        // a program plays with the rest of the list after it, in the full-screen player
        tabs.played()
        // Row 2 queues from that row to the end: with ts1 onward loaded, the queue starts at ts3.
        tabs.click(selected.list(), 2)
        tabs.host.awaitScreen(OpenPlayerActivity::class.java)
        val queue = tabs.played().single().map { it as TalAviadMediaContent }
        assertEquals(selected.ids().drop(2), queue.map { it.id })
        // The subtitle comes from the string resource, not from the row's text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.the_morning_show_tal_aviad), queue.first().subTitle)
        tabs.host.current.onBackPressed()
        tabs.host.awaitScreen(MainActivity::class.java)

        // text search: each tab with its archive's category; a row tapped while its list reloads plays the rows shown
        val shown = selected.ids()
        // The fragment's private pagedList LiveData, read by reflection to see when the search
        // replaces the list.
        val reloading = ProgramsListFragment::class.java.getDeclaredField("pagedList").apply { isAccessible = true }.get(selected) as LiveData<*>
        val old = reloading.value
        search(show, "שיחה על אוכל")
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 15_000
        // Steps the main looper one task at a time until the LiveData holds a new list or 15
        // seconds pass, sleeping 5 ms whenever it is idle; the tap below then lands while the
        // adapter still shows the old rows.
        while (reloading.value === old && System.currentTimeMillis() < deadline) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        selected.list().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The queue is built from the rows shown at the tap (shown, from position 2 on), not from
        // the search results.
        assertEquals(shown.drop(2), tabs.played().single().map { (it as TalAviadMediaContent).id })
        tabs.host.awaitScreen(OpenPlayerActivity::class.java).onBackPressed()
        tabs.host.awaitScreen(MainActivity::class.java)
        // Results join each tab's own category with the archive's: ts ids plus tz3 for parts, ta
        // ids plus tx3 for full programs.
        tabs.await("found parts") { selected.ids() == listOf("ts3", "ts11", "ts19", "ts27", "tz3") }
        assertEquals(listOf("ta3", "ta11", "ta19", "tx3"), full.ids())

        // month search: the archive's month only
        val archived = Calendar.getInstance().apply { add(Calendar.DATE, -400) }
        searchMonth(show, archived.get(Calendar.YEAR), archived.get(Calendar.MONTH))
        tabs.await("the month's parts") { selected.ids().contains("tz1") && full.ids().contains("tx1") }
        assertTrue(selected.ids().all { it!!.startsWith("tz") } && full.ids().all { it!!.startsWith("tx") })
        // A month search empties the text box.
        assertEquals("", view.findViewById<EditText>(R.id.search_input).text.toString())
    }

    @Test
    fun programListsPageToTheirEndAndTheMorningShowSearchesItsOwnCategories() {
        tabs.open()
        val (_, parts) = lists(tabs.tab<RadioShowFragment>(MainActivity.TAL_AND_AVIAD))
        val list = parts.list()
        val adapter = list.adapter as ProgramsPagedAdapter
        tabs.await("end of the list") {
            // Scrolling to the current last row on each try loads the next page, until the adapter
            // reports NO_MORE_DATA.
            list.scrollToPosition(adapter.itemCount - 1)
            adapter.pagingStatus == BasePagedListAdapter.Status.NO_MORE_DATA
        }
        // Thirty parts in all, ts1 to ts30, with no loading row counted among them.
        assertEquals((1..30).map { "ts$it" }, parts.ids())
        // the last program is drawn as a program, not as a loading row
        tabs.await("last row") { list.findViewHolderForAdapterPosition(29) != null }
        assertEquals("קטע נבחר: סיפור מהשטח 30",
            list.findViewHolderForAdapterPosition(29)!!.itemView.findViewById<TextView>(R.id.program_text)?.text)

        // no archive on the morning show: its text search keeps its own categories, and an old month finds nothing
        val morning = tabs.tab<NewMorningShowFragment>(MainActivity.MORNING_SHOW)
        assertEquals("הבוקר החדש", morning.requireView().findViewById<TextView>(R.id.show_title).text)
        val (full, selected) = lists(morning)
        // The morning show's own categories: 32 for full programs, 31 for selected parts.
        assertEquals(listOf(listOf("32"), listOf("31")), listOf(full, selected).map { it.requireArguments().getStringArrayList("categories") })
        search(morning, "שיחה על אוכל")
        // With no archive the results come only from 31 and 32: ns3, ns11, ns19 and na3, na11,
        // na19.
        tabs.await("found parts") { selected.ids() == listOf("ns3", "ns11", "ns19") && full.ids() == listOf("na3", "na11", "na19") }
        val archived = Calendar.getInstance().apply { add(Calendar.DATE, -400) }
        searchMonth(morning, archived.get(Calendar.YEAR), archived.get(Calendar.MONTH))
        // The old month finds no programs, so the full list shows its empty layout.
        tabs.await("nothing found") { full.requireView().findViewById<View>(R.id.empty_layout_tal_aviad).visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), full.ids())
    }

    @Test
    fun downloadAsksForStorageThenHandsTheProgramToTheDownloadManager() {
        val main = tabs.open()
        val (full, _) = lists(tabs.tab<RadioShowFragment>(MainActivity.TAL_AND_AVIAD))
        tabs.await("programs") { full.ids().isNotEmpty() }
        tabs.await("row") { full.list().findViewHolderForAdapterPosition(0) != null }
        // The download button of the first full program, ta1.
        full.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.download_button).performClick()
        tabs.host.settle(300)

        val asked = shadowOf(main).lastRequestedPermission
        // Both storage permissions are asked for first, and no request is queued before the
        // answer.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        assertEquals(0, downloads.requestCount)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // Grants them in the shadow application and hands the result to MainActivity, which then
        // queues the download.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        tabs.await("download") { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("${tabs.host.server.origin()}/media/ta1.wav", request.uri.toString())
        // Saved under the program's title with an .mp3 name, though the source is a .wav.
        assertTrue(request.destination.path!!.endsWith("/טל ואביעד: על ים וחוף 1.mp3"))
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-mdpi")
    fun tabletShowTabsListTheirCategoriesAndPlayWithTheirShowsTitle() {
        tabs.open()
        // On sw600dp the morning show is at tab 1 and this show at tab 4, with the same category
        // ids as on the phone.
        val (morningFull, morningSelected) = lists(tabs.tab<NewMorningFragmentLite>(1))
        val (full, selected) = lists(tabs.tab<RadioShowFragmentLite>(4))
        assertEquals(listOf(listOf("32"), listOf("31"), listOf("8"), listOf("12")),
            listOf(morningFull, morningSelected, full, selected).map { it.requireArguments().getStringArrayList("categories") })
        tabs.await("programs") { selected.ids().size >= 20 }
        tabs.host.screenshot("tal_and_aviad_tablet")

        tabs.played()
        tabs.click(selected.list(), 0)
        tabs.host.awaitScreen(OpenPlayerActivityLite::class.java)
        val queue = tabs.played().single().map { it as TalAviadMediaContent }
        // Tapping row 0 queues every loaded id.
        assertEquals(selected.ids(), queue.map { it.id })
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.the_morning_show_tal_aviad), queue.first().subTitle)
    }
}
