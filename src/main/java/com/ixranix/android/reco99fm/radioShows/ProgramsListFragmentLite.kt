/*
 * Shows the same paged program list as its parent, but as a horizontal row with a smaller item
 * layout. It reuses the parent's fields, paging-status observer, updateFilter and topScroll. It
 * overrides only the RecyclerView orientation, the adapter class and the fragment layout. Click
 * handling matches the parent's: a tap logs an event, queues playback and opens the player, and a
 * download tap goes to the host activity.
 */
package com.ixranix.android.reco99fm.radioShows

import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.setupTalAviadDownload
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.tbruyelle.rxpermissions2.RxPermissions
import java.util.ArrayList

class ProgramsListFragmentLite : ProgramsListFragment() {

    /**
     * Follows the parent's initView step for step, keeping setupListAdapter before
     * observePagingStatus, and changes only the orientation to horizontal.
     */
    override fun initView(mRootView: ViewGroup) {
        view!!.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(
                lifecycleActivity,
                LinearLayoutManager.HORIZONTAL,
                false
        )
        view!!.findViewById<RecyclerView>(R.id.list).itemAnimator = null


        externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        rxPermissions = RxPermissions(this)
        setupListAdapter()
        observePagingStatus()
    }

    /**
     * This repeats the parent's setup but uses the Lite adapter.
     */
    override fun setupListAdapter() {
        val categories = arguments?.getStringArrayList(ProgramsListFragment.CATEGORIES) ?: arrayListOf()
        // The field keeps its ProgramsPagedAdapter type, so the inherited status observer calls
        // setPagingStatus on this Lite adapter as well.
        adapter = ProgramsPagedAdapterLite(ProgramResponse.COMPARATOR, object : ProgramsPagedAdapter.ProgramClickListener{
            override fun onProgramDownload(talAviadMediaContent: TalAviadMediaContent) {
                // As in the parent, hosts other than EcoBaseActivity ignore download taps.
                if (requireActivity() is EcoBaseActivity<*>) {
                    (requireActivity() as EcoBaseActivity<*>).setupTalAviadDownload(
                        talAviadMediaContent,
                        externalStorageDirectory,
                        rxPermissions
                    )
                }
            }

            override fun onProgramClick(programResponse: ProgramResponse) {
                val bundle = Bundle()
                bundle.putString(getString(R.string.program_id), programResponse.originalId)
                // The event name still depends on whether this fragment's categories include
                // FULL_PROGRAMS_ID.
                fireEvent(
                    this@ProgramsListFragmentLite,
                    getString(if (categories.contains(RadioShowFragment.FULL_PROGRAMS_ID)) R.string.full_show_program else R.string.selected_sections_program),
                    bundle
                )

                // As in the parent, playback queues the clicked item and every loaded item after
                // it, from the adapter's items (the rows shown).
                val index = adapter.currentList?.indexOf(programResponse)
                val talAviadMediaContentList = arrayListOf<TalAviadMediaContent>()
                for (i in index!! until adapter.currentList?.size!!)
                    // Null items and items without media content are left out of the queue.
                    adapter.currentList!![i]?.getMediaContent(requireActivity(), categories[0])
                            ?.let {
                                talAviadMediaContentList.add(
                                    it
                                )
                            }

                requireActivity().startAudio(
                        talAviadMediaContentList
                )
                NavigationUtils.openPlayer(requireActivity(), false)

            }
        })
        pagedList = mViewModel.buildPagedList("", "", categories)
        pagedList.observe(this, androidx.lifecycle.Observer {
            adapter.submitList(it)
        })

        view!!.findViewById<RecyclerView>(R.id.list).adapter = adapter
    }

    /**
     * This layout must still contain list, loading_indication and empty_layout_tal_aviad, because
     * the inherited code looks them up by id and dereferences them.
     */
    override fun getLayout(): Int = R.layout.list_fragment_lite

    companion object {
        /**
         * Uses the parent's CATEGORIES key, which is the key setupListAdapter reads.
         */
        fun newInstance(categories: ArrayList<String>): ProgramsListFragmentLite {
            val arg = Bundle()
            arg.putStringArrayList(ProgramsListFragment.CATEGORIES, categories)
            val fragment =
                    ProgramsListFragmentLite()
            fragment.arguments = arg
            return fragment
        }

        const val CATEGORIES = "categories"
    }

}
