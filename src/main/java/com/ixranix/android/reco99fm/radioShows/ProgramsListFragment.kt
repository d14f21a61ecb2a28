/*
 * Shows a paged list of programs for the categories passed in the arguments, and reacts to taps by
 * starting playback or a download. initView sets up the RecyclerView. setupListAdapter then builds
 * the adapter and the view model's paged LiveData. Last, observePagingStatus maps the data
 * source's paging status onto the loading and empty views. updateFilter pushes new search
 * parameters to the view model and invalidates the current data source so the list reloads. The
 * lateinit fields are filled in initView and setupListAdapter, and the click callbacks and status
 * observer read them later.
 */
package com.ixranix.android.reco99fm.radioShows

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.setupTalAviadDownload
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import java.util.ArrayList

open class ProgramsListFragment : EcoProBaseFragment<ProgramListViewModel>() {

    override fun initView(mRootView: ViewGroup) {
        view!!.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(
                lifecycleActivity,
                LinearLayoutManager.VERTICAL,
                false
        )
        // A null item animator turns off RecyclerView's add, remove and change animations when the
        // list updates.
        view!!.findViewById<RecyclerView>(R.id.list).itemAnimator = null


        externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        rxPermissions = RxPermissions(this)
        // setupListAdapter has to run before observePagingStatus because the Empty branch calls
        // the lateinit adapter, which throws if it is read before it is assigned.
        setupListAdapter()
        observePagingStatus()
    }

    protected fun observePagingStatus() {
        // The safe call skips observing when the view model has no status LiveData; the observer
        // is bound to the fragment's lifecycle.
        mViewModel.pagingStatus?.observe(this, androidx.lifecycle.Observer { status ->
            when (status) {
                is RadioShowDataSource.PagingStatus.InitialRequestUnderway -> {
                    view!!.findViewById<View>(R.id.loading_indication).visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.empty_layout_tal_aviad).visibility = View.GONE
                }
                is RadioShowDataSource.PagingStatus.Results -> {
                    view!!.findViewById<View>(R.id.empty_layout_tal_aviad).visibility = View.GONE
                    view!!.findViewById<View>(R.id.loading_indication).visibility = View.GONE
                }
                is RadioShowDataSource.PagingStatus.Empty ->  {
                    view!!.findViewById<View>(R.id.loading_indication).visibility = View.GONE
                    // An empty first page means there are no programs at all, so the empty layout
                    // is shown. An empty later page only ends the list, so the adapter is told
                    // there is no more data and the empty layout stays hidden.
                    if (status.isInitial) {
                        view!!.findViewById<View>(R.id.empty_layout_tal_aviad).visibility = View.VISIBLE
                    }
                    else{
                        adapter.setPagingStatus(BasePagedListAdapter.Status.NO_MORE_DATA)
                        view!!.findViewById<View>(R.id.empty_layout_tal_aviad).visibility = View.GONE

                    }
                }
                is RadioShowDataSource.PagingStatus.Error -> {
                    view!!.findViewById<View>(R.id.loading_indication).visibility = View.GONE
                    // An error shows the same empty layout as an empty first page.
                    view!!.findViewById<View>(R.id.empty_layout_tal_aviad).visibility = View.VISIBLE
                }
            }
        })
    }

    protected open fun setupListAdapter() {
        // The categories come from the bundle built in newInstance; a missing entry gives an empty
        // list.
        val categories = arguments?.getStringArrayList(CATEGORIES) ?: arrayListOf()
        adapter = ProgramsPagedAdapter(ProgramResponse.COMPARATOR, object : ProgramsPagedAdapter.ProgramClickListener{
            override fun onProgramDownload(talAviadMediaContent: TalAviadMediaContent) {
                // Downloads start only when the host activity is an EcoBaseActivity; for any other
                // host the tap does nothing. The call gets the public Downloads directory and the
                // RxPermissions set in initView.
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
                // The analytics event sends the program's originalId under the program_id key. Its
                // name depends on whether this list's categories include FULL_PROGRAMS_ID.
                fireEvent(
                    this@ProgramsListFragment,
                    getString(if (categories.contains(RadioShowFragment.FULL_PROGRAMS_ID)) R.string.full_show_program else R.string.selected_sections_program),
                    bundle
                )

                // The queue runs from the clicked item to the end of the loaded items, so the
                // later programs play after it. For example, clicking index 3 of 10 loaded items
                // queues items 3 to 9. The items are the adapter's (the rows shown), which hold
                // the clicked item even while a filter change reloads pagedList.
                val index = adapter.currentList?.indexOf(programResponse)
                val talAviadMediaContentList = arrayListOf<TalAviadMediaContent>()
                for (i in index!! until adapter.currentList?.size!!)
                    // The first category goes to getMediaContent for every item. Null entries and
                    // items without media content are skipped, so clicking index 3 of 10 with item
                    // 5 null queues 6 entries.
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
        // The first list is built with an empty search term and date; updateFilter later changes
        // the parameters through the view model.
        pagedList = mViewModel.buildPagedList("", "", categories)
        // Each PagedList the LiveData emits, including those after an invalidation, goes to the
        // adapter, which diffs it against the shown rows with ProgramResponse.COMPARATOR.
        pagedList.observe(this, androidx.lifecycle.Observer {
            adapter.submitList(it)
        })

        // The adapter is attached only after the LiveData observer is registered.
        view!!.findViewById<RecyclerView>(R.id.list).adapter = adapter
    }

    override fun getViewModelClass(): Class<ProgramListViewModel> = ProgramListViewModel::class.java

    override fun getLayout(): Int = R.layout.list_fragment

    override fun getAnalyticsName(): String = ""

    fun updateFilter(searchTerm: String, searchDate: String, categories: ArrayList<String>) {
        mViewModel?.updateSearchParameters(searchTerm,searchDate,categories)
        // The guard skips the reload when setupListAdapter has not yet built pagedList; the view
        // model still receives the new parameters.
        if (this::pagedList.isInitialized) {
            // Invalidating the current data source is the paging library's trigger for loading a
            // fresh list.
            pagedList.value?.dataSource?.invalidate()
            pagedList.observe(this, androidx.lifecycle.Observer {
                adapter.submitList(it)
            })
        }
    }

    fun topScroll() {
        // Smooth scrolling animates back to the first row; view!! throws if this is called while
        // the fragment has no view.
        view!!.findViewById<RecyclerView>(R.id.list)?.smoothScrollToPosition(0)
    }

    /**
     * Public Downloads directory, passed with each download request.
     */
    protected lateinit var externalStorageDirectory: File
    protected lateinit var rxPermissions: RxPermissions
    /**
     * Assigned in setupListAdapter; the Lite subclass stores a ProgramsPagedAdapterLite here.
     */
    protected lateinit var adapter: ProgramsPagedAdapter
    /**
     * The view model's paged LiveData; updateFilter checks isInitialized before using it.
     */
    protected lateinit var pagedList: LiveData<PagedList<ProgramResponse>>

    companion object {
        // Stores the categories under CATEGORIES so that setupListAdapter can read them back,
        // including after the fragment is recreated.
        fun newInstance(categories: ArrayList<String>): ProgramsListFragment {
            val arg = Bundle()
            arg.putStringArrayList(CATEGORIES, categories)
            val fragment =
                    ProgramsListFragment()
            fragment.arguments = arg
            return fragment
        }

        const val CATEGORIES = "categories"
    }

}
