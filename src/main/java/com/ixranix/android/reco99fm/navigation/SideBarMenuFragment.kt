/*
 * Shows a side menu whose radio-group entries are shown or hidden from the menu items the shared
 * MainViewModel holds, and wires the close icon and the settings and shows entries to navigation.
 * initView first binds the radio group and close icon, then applies visibility, then subscribes to
 * clicks. Each click handler closes the menu afterwards through toggleSideMenu(false). The click
 * subscriptions are gathered in one CompositeDisposable that is disposed in onDestroy.
 */
package com.ixranix.android.reco99fm.navigation

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProviders
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.splash.model.realmObject.MenuOrTabBar
import com.ixranix.android.reco99fm.tickets.TicketsMainPageActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseFragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.side_bar_menu.*

class SideBarMenuFragment : BaseFragment<MainViewModel>(), RadioGroup.OnCheckedChangeListener {

    // Assigned in findView, which initView calls before setVisibility reads this group.
    lateinit var mRadioGroup: RadioGroup
    lateinit var mClose: ImageView
    private var mCompositeDisposable: CompositeDisposable? = null

    override fun getLayout(): Int {
        return R.layout.side_bar_menu
    }

    override fun getViewModelClass(): Class<MainViewModel> {
        return MainViewModel::class.java
    }

    override fun initView(mRootView: ViewGroup) {
        mCompositeDisposable = CompositeDisposable()
        // The view model comes from the host activity's provider, so the menu items and the menu
        // open or closed state are shared with the activity rather than owned by this fragment.
        mViewModel = ViewModelProviders.of(lifecycleActivity!!).get(MainViewModel::class.java)

        findView()

        // Must run after findView, because setMenuItemVisibility reads mRadioGroup and a lateinit
        // read before assignment throws.
        setVisibility(mViewModel.menuItems)

        radio_group.setOnCheckedChangeListener(this)

        val menuDisposable = RxView.clicks(mClose).subscribe {
            mViewModel.toggleSideMenu(false)
        }

        val settingsDisposable = RxView.clicks(rb_settings).subscribe {
            // Navigation starts before the menu is closed, so the menu is dismissed as the new
            // screen opens.
            NavigationUtils.settings(lifecycleActivity)
            mViewModel.toggleSideMenu(false)
        }

        val showDisposable = RxView.clicks(rb_shows).subscribe {
            NavigationUtils.navigateBetweenActivity(
                requireActivity(),
                TicketsMainPageActivity::class.java
            )
            mViewModel.toggleSideMenu(false)
        }

        // Collected here so that onDestroy can dispose every click subscription at once.
        mCompositeDisposable?.addAll(menuDisposable, settingsDisposable, showDisposable)

    }

    private fun findView() {
        mRadioGroup = requireView().findViewById(R.id.radio_group)
        mClose = requireView().findViewById(R.id.close_menu)
    }

    private fun setVisibility(menuItems: List<MenuOrTabBar>) {
        // Each item's index is taken as a child position in the radio group, so the order of the
        // group's children must match the indexes in menuItems.
        menuItems.forEach { item -> setMenuItemVisibility(item.index, item.isActive) }
    }

    private fun getListFromJson(): List<MenuOrTabBar> {
        val jsonFileString = this.resources
            .openRawResource(R.raw.sidemenu)
            .bufferedReader()
            .use { it.readText() }

        val listType = object :
            TypeToken<List<MenuOrTabBar>>() {}.type

        return Gson().fromJson(jsonFileString, listType)
    }

    private fun setMenuItemVisibility(index: Int, active: Boolean) {
        // An index outside the group's children makes getChildAt return null and the item is
        // skipped; for example index 2 with active false hides the third child with GONE, which
        // also frees its space.
        mRadioGroup.getChildAt(index)?.visibility = if (active) View.VISIBLE else View.GONE
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable?.dispose()
    }

}
