/*
 * Exercises the main screen after a first start. Shared links for a playlist, a program and a show
 * are made by the app's share helper, caught as ACTION_SEND intents in host.external, then opened
 * again to land on their screens. The tab bar and pager follow the stub server's tabBarItems
 * config, and the starting tab depends on which tabs are active and whether the listener is free.
 * A saved continue-listening playlist comes back on start, loaded and paused. The extension
 * helpers read the footer RadioGroup and the ViewPager, and page() asks the PagerAdapter for the
 * fragment at the current item.
 */
package com.ixranix.android.reco99fm.main

import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.BindsRealServices
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.startedAudio
import com.ixranix.android.reco99fm.call
import com.ixranix.android.reco99fm.click
import com.ixranix.android.reco99fm.general.extensions.shareDynamicLink
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.liveradio.LiveRadioFragment
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.music.view.MusicFragment
import com.ixranix.android.reco99fm.music.view.OpenPlayerActivity
import com.ixranix.android.reco99fm.myMusic.MyMusicFragment
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.navigation.SideBarMenuFragment
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.ixranix.android.reco99fm.open
import com.ixranix.android.reco99fm.radioShows.NewMorningShowFragment
import com.ixranix.android.reco99fm.radioShows.RadioShowFragment
import com.ixranix.android.reco99fm.settings.SettingsActivity
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.ixranix.android.reco99fm.tickets.ShowActivity
import com.ixranix.android.reco99fm.tickets.ShowResponse
import com.ixranix.android.reco99fm.tickets.TicketsMainPageActivity
import com.ixranix.android.reco99fm.toMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 8 and 9: shared links opened after start, and the main screen with its tab bar, menu and player. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainJobsTest : BindsRealServices() {
    @get:Rule
    val host = AppHost()

    private fun MainActivity.tabs() = findViewById<View>(R.id.footer).findViewById<RadioGroup>(R.id.radio_group)
    /**
     * The index counts hidden buttons too, so it follows positions in tabBarItems rather than
     * pager pages.
     */
    private fun MainActivity.checkedTab() = tabs().run { indexOfChild(findViewById(checkedRadioButtonId)) }
    private fun MainActivity.pager() = findViewById<ViewPager>(R.id.pager)
    /**
     * Only the class of the fragment returned for the current item is checked.
     */
    private fun MainActivity.page() = (pager().adapter as PagerAdapter).getItem(pager().currentItem)

    /**
     * A playlist, a program and a show, each shared as its screen shares it, open their screen from the link, as a
     * playlist's own link with a query does; other links start the app.
     */
    @Test
    fun sharedLinksOpenTheirContentAfterStart() {
        host.toMain()
        // Each entry holds the path part a screen shares, the id it shares, and the screen the
        // opened link must show; the program and show ids are kept in escaped form.
        val kinds = listOf(
            Triple("playlist", "h1", OpenPlayerActivity::class.java),
            Triple("program/\u05d8\u05dc_\u05d5\u05d0\u05d1\u05d9\u05e2\u05d3", "ta3", OpenPlayerActivity::class.java),
            Triple("tickets/show", "\u05e0\u05d5\u05e2\u05d4 \u05e9\u05d7\u05e8/sh1", ShowActivity::class.java)
        )
        for ((share, id, screen) in kinds) {
            // Calls the share helper with an empty third argument and a throwaway view; its
            // ACTION_SEND intent is recorded in host.external instead of being shown.
            host.current.shareDynamicLink(share, id, "", View(host.current))
            host.settle(1000) { host.external.any { it.action == Intent.ACTION_SEND } }
            // Removing the sent intent keeps the next kind's wait from finding this one.
            val sent = host.external.first { it.action == Intent.ACTION_SEND }.also { host.external.remove(it) }
            // The shared text is opened as a link, as tapping it would.
            val opened = host.open(sent.getStringExtra(Intent.EXTRA_TEXT)!!).let { host.awaitScreen(screen) }
            // Playlists and programs carry a media content whose id equals the shared id; the show
            // instead carries a ShowResponse whose showId is sh1, the part of its id after the
            // slash.
            when (val shown = opened.intent.getParcelableExtra<MediaContent>("direct_media_content")) {
                is OneTrackMediaContent -> assertEquals(id, shown.id)
                is TalAviadMediaContent -> assertEquals(id, shown.id)
                else -> assertEquals("sh1", opened.intent.getParcelableExtra<ShowResponse>("show")!!.showId)
            }
            // After each open, no share is left pending.
            assertFalse(EcoPreferences.getInstance().hasPendingShare())
        }
        // the playlist's own link, with a query that holds a '/'
        val opened = host.open("https://radio.example/playlist/h2?ref=https://social.example/feed").let { host.awaitScreen(OpenPlayerActivity::class.java) }
        // The '/' inside the query does not change the id read from the path: h2.
        assertEquals("h2", opened.intent.getParcelableExtra<OneTrackMediaContent>("direct_media_content")!!.id)
        // a link of the share domain that shares nothing starts the app as the launcher does
        host.open("https://links.radio.example/?link=https://radio.example/")
        host.awaitScreen(MainActivity::class.java)
    }

    /**
     * The tab bar and pages follow the server's config, the gear opens settings, the menu (from the layout) the
     * tickets home; a "screen" extra selects its tab; back asks before closing.
     */
    @Test
    fun mainScreenFollowsTheConfigAndOpensItsScreens() {
        val main = host.toMain()
        host.settle(2000)
        host.screenshot("main")
        val tabs = main.tabs()
        // Of six tab buttons the third is hidden, and the pager has five pages, one for each shown
        // button, in the same order.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
            (0 until tabs.childCount).map { tabs.getChildAt(it).visibility })
        val adapter = main.pager().adapter as PagerAdapter
        assertEquals(listOf(MyMusicFragment::class.java, MusicFragment::class.java, LiveRadioFragment::class.java,
            NewMorningShowFragment::class.java, RadioShowFragment::class.java),
            (0 until adapter.count).map { adapter.getItem(it).javaClass })

        // Child 4 is the fifth button; with the hidden third skipped it maps to pager page 3, the
        // morning show.
        tabs.getChildAt(4).performClick()
        assertTrue(main.page() is NewMorningShowFragment)
        // The fourth config entry's name sent as the "screen" extra moves the already open main
        // screen to live radio, with child 3 checked.
        val radio = host.config.getAsJsonArray("tabBarItems")[3].asJsonObject["name"].asString
        host.launch(Intent(main, MainActivity::class.java).putExtra("screen", radio))
        assertTrue(main.page() is LiveRadioFragment)
        assertEquals(3, main.checkedTab())

        host.click(R.id.ivbtn_gear)
        host.awaitScreen(SettingsActivity::class.java).finish()
        host.awaitScreen(MainActivity::class.java)

        // The side menu fragment is present before the drawer is opened.
        assertTrue(main.supportFragmentManager.fragments.any { it is SideBarMenuFragment })
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        host.settle(1000)
        host.screenshot("main-menu")
        host.click(R.id.rb_shows)
        host.awaitScreen(TicketsMainPageActivity::class.java).finish()
        host.awaitScreen(MainActivity::class.java)

        main.onBackPressed()
        host.settle(1000)
        // Back shows exactly one dialog, the close question; tapping its not_right_now button
        // finishes the main screen.
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        assertEquals(main.getString(R.string.should_close), dialog.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        dialog.requireView().findViewById<View>(R.id.not_right_now).performClick()
        host.settle(1000)
        assertTrue(main.isFinishing)
    }

    /** With search first among the active tabs, a free listener starts past it; other listeners start on it. */
    @Test
    fun freeListenersStartPastTheSearchTab() {
        // Tabs 0 and 1 are made inactive, so the first active tab is index 2, where the anonymous
        // listener starts.
        host.config.getAsJsonArray("tabBarItems").forEachIndexed { i, tab -> tab.asJsonObject.addProperty("isActive", i >= 2) }
        val anonymous = host.toMain()
        assertEquals(2, anonymous.checkedTab())

        // the listener answers the questionnaire and approvals, then signs up with Google as the login screen does
        host.call("PUT", "/api/v1/onBoarding/user", """{"gender":3,"nickname":"Lior","questions":[]}""")
        host.call("PUT", "/api/v1/user/approvals", """{"pushActive":false,"emailActive":false,"deviceToken":"d"}""")
        // The anonymous token is read before Google sign-in, so logister can send it along with
        // the new email.
        val anonymousToken = EcoPreferences.getInstance().idToken
        // A Google account is built from an intent carrying just an email, then signed in to
        // Firebase with its id token.
        val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "lior@example.com")).result
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        var user: UserResponse? = null
        host.settle(1000)
        // user is set in the subscription callback, and the settle below waits up to 5000 for it.
        UserRepository().logister(LogisterRequest("lior@example.com", null, anonymousToken), "device").subscribe { it -> user = it }
        host.settle(5000) { user != null }

        // the next start of the app
        anonymous.finish()
        // A new launch after the first main screen is finished stands for the next start; the now
        // free listener starts one tab further on, at index 3 on live radio.
        host.launch()
        val free = host.awaitScreen(MainActivity::class.java)
        assertEquals(3, free.checkedTab())
        assertTrue(free.page() is LiveRadioFragment)
    }

    /** A listener who stopped in a playlist finds it again on start: loaded, paused at the point left, in the floating player. */
    @Test
    fun continueListeningOnStartShowsThePausedPlaylist() {
        // The saved entry is playlist h1 at 5000 ms; its empty url is not what plays, since the
        // player's item is the server's media URL for h1.
        EcoPreferences.getInstance().saveContinueListening(OneTrackMediaContent(url = "", title = null,
            type = MediaContent.ContentType.OneTrack, imageUrl = null, id = "h1", playlistName = ""), 5000L)
        val main = host.toMain()
        // startedAudio() gives the service the app started, and exoPlayer is its player.
        val player = host.startedAudio().exoPlayer!!
        // Waits until the player is paused at or past 5000 ms; the assertions then require exactly
        // 5000.
        host.settle(8000) { !player.playWhenReady && player.currentPosition >= 5000 }

        assertEquals(
            "${host.server.origin()}/media/h1.wav", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertFalse(player.playWhenReady)
        assertEquals(5000L, player.currentPosition)
        // The floating player is shown with a subtitle.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.player_control_view_main).visibility)
        assertTrue(main.findViewById<TextView>(R.id.player_subtitle).text.isNotEmpty())
        host.screenshot("main-player")
    }
}
