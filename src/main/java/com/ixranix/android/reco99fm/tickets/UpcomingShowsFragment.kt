/*
 * Links the upcoming shows layout to UpcomingShowsViewModel, which builds the paged show list, and
 * declares a callback for a chosen show.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.ViewGroup

import androidx.lifecycle.LiveData
import androidx.paging.PagedList

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.mvvm.view.BaseFragment

class UpcomingShowsFragment : BaseFragment<UpcomingShowsViewModel>() {

    /**
     * Callback for a chosen show, which receives that show's whole ShowResponse.
     */
    interface ShowClickListener {
        fun onShowClick(showResponse: ShowResponse)
    }

    override fun getViewModelClass(): Class<UpcomingShowsViewModel> {
        return UpcomingShowsViewModel::class.java
    }

    override fun getLayout(): Int {
        return R.layout.upcoming_shows
    }

    override fun initView(mRootView: ViewGroup?) {

    }

    private var upcomingPagedList: LiveData<PagedList<ShowResponse>>? = null

    companion object {

        /**
         * Takes no arguments, so the new fragment has no arguments bundle.
         */
        fun newInstance(): UpcomingShowsFragment {
            return UpcomingShowsFragment()
        }
    }

}
