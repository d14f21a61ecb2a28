/*
 * Builds a two-tab pager of program lists, one for full programs and one for selected parts, and
 * opens it on the selected-parts tab. Each tab selection fires an event named by a string
 * resource. initView sets the default locale, builds the pager, then observes the activity-scoped
 * MainViewModel. When the player becomes ready, it watches that player's state and switches the
 * fragment into player mode once playback starts.
 */
package com.ixranix.android.reco99fm.radioShows

import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.radio_show_layout_lite.*
import java.util.Locale

class RadioShowFragmentLite : RadioShowFragment() {

    override fun setupTabbedPager() {
        pagerAdapter = PagerAdapter(childFragmentManager)

        // The order of addFragment fixes the positions: the full-programs list sits at index 0 and
        // the selected-parts list at index 1, and each list gets a one-element id list.
        val allShowsFragment = ProgramsListFragmentLite.newInstance(arrayListOf(FULL_PROGRAMS_ID))
        allShowsFragment.tag = "\u05ea\u05db\u05e0\u05d9\u05d5\u05ea \u05de\u05dc\u05d0\u05d5\u05ea"

        val topPartsFragment = ProgramsListFragmentLite.newInstance(arrayListOf(SELECTED_PARTS_ID))
        topPartsFragment.tag = "\u05e7\u05d8\u05e2\u05d9\u05dd \u05e0\u05d1\u05d7\u05e8\u05d9\u05dd"

        pagerAdapter.addFragment(allShowsFragment)
        pagerAdapter.addFragment(topPartsFragment)

        // Set up the ViewPager with the sections adapter.
        show_pager.adapter = pagerAdapter
        // This is set before the tabs are linked, so the pager and its tabs open on the
        // selected-parts page.
        show_pager.currentItem = SELECTED_PARTS_POSITION
        show_tabs.setupWithViewPager(show_pager)

        show_tabs.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // NO-OP
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // NO-OP
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val eventId = run {
                    // A null tab counts as position 0, and every position other than
                    // SELECTED_PARTS_POSITION reports the full-show event.
                    if ((tab?.position ?: 0) == SELECTED_PARTS_POSITION) R.string.selected_sections_tab else R.string.full_show_tab
                }

                fireEvent(this@RadioShowFragmentLite, getString(eventId))

            }

        })
    }

    override fun getLayout(): Int {
        return R.layout.radio_show_layout_lite
    }


    override fun initView(mRootView: ViewGroup) {
        // This changes the default locale for the whole process, not just this fragment, and it
        // happens before the pager is set up.
        Locale.setDefault(Locale("he".toLowerCase()))
        setupTabbedPager()
        val mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        mainViewModel.liveData.observe(this, Observer { state ->
            state?.let {
                if (state is MainViewState.PlayerReady) {
                    // Each PlayerReady emission registers an observer on that player's state; only
                    // Playing triggers player mode, and no state here leaves it.
                    state.playerLiveData.observe(this, Observer {
                        it?.let {playerState ->
                            if (playerState is PlayerState.Playing) {
                                enablePlayerMode()
                            }
                        }

                    })
                }
            }
        })
    }
}
