/*
 * Builds a two-tab pager of program lists on the parent morning-show screen and turns on player
 * mode once playback starts. initView sets the default locale, builds the pager through
 * setupTabbedPager, then observes the activity-scoped MainViewModel. On PlayerReady it observes
 * the player's state and calls enablePlayerMode for each Playing state. setupTabbedPager reads the
 * fragment's view, so the view must already exist when it runs.
 */
package com.ixranix.android.reco99fm.radioShows

import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.google.android.material.tabs.TabLayout
import java.util.Locale

/**
 * Lite variant of the morning show screen, with a full shows tab and a selected sections tab.
 */
open class NewMorningFragmentLite : NewMorningShowFragment(){

    /**
     * The layout must contain show_pager and show_tabs, which setupTabbedPager looks up.
     */
    override fun getLayout(): Int {
        return R.layout.radio_show_layout_lite
    }


    override fun setupTabbedPager() {
        pagerAdapter = PagerAdapter(childFragmentManager)
        // Each list fragment is created from a single-element ID list.
        val fullShowsTab = ProgramsListFragmentLite.newInstance(arrayListOf(FULL_PROGRAMS_ID))
        fullShowsTab.tag = "\u05ea\u05db\u05e0\u05d9\u05d5\u05ea \u05de\u05dc\u05d0\u05d5\u05ea"
        val selectedSections = ProgramsListFragmentLite.newInstance(arrayListOf(SELECTED_PARTS_ID))
        selectedSections.tag = "\u05e7\u05d8\u05e2\u05d9\u05dd \u05e0\u05d1\u05d7\u05e8\u05d9\u05dd"
        // The adding order sets page positions; SELECTED_PARTS_POSITION must match the
        // selected-sections page.
        pagerAdapter.apply {
            addFragment(fullShowsTab)
            addFragment(selectedSections)
        }
        view!!.findViewById<ViewPager>(R.id.show_pager).adapter = pagerAdapter
        view!!.findViewById<ViewPager>(R.id.show_pager).currentItem = SELECTED_PARTS_POSITION
        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter must be set
        // first.
        view!!.findViewById<TabLayout>(R.id.show_tabs).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.show_pager))
        view!!.findViewById<TabLayout>(R.id.show_tabs).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab counts as position 0, so any position other than
                // SELECTED_PARTS_POSITION logs the full-show string.
                fireEvent(this@NewMorningFragmentLite, getString(if ((tab?.position ?: 0) == SELECTED_PARTS_POSITION) R.string.selected_sections_tab else R.string.full_show_tab))
            }
        })

    }

    override fun initView(mRootView: ViewGroup) {
        // This changes the process-wide default locale, not just this fragment's.
        Locale.setDefault(Locale("he".toLowerCase()))
        setupTabbedPager()
        ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java).liveData.observe(this, Observer{
            when (it){
                is MainViewState.PlayerReady -> {
                    // Each PlayerReady emission adds another observer; other states are ignored.
                    it.playerLiveData.observe(this, Observer {playerState ->

                        if (playerState is PlayerState.Playing){
                            enablePlayerMode()
                        }
                    })
                }
            }
        })
    }
}
