/*
 * Shows the subscription plans as swipeable pages and reacts to each state of the plan view model.
 * initView sets up the pager, shows the current plan's icon and a loader, then observes the
 * fragment's view model: a plan list fills the adapter and jumps to the user's plan, while
 * payment, error, update and cancel states open the payment screen or dialogs. It also watches the
 * activity-scoped MainViewModel so that playback adds bottom padding. The mIsUpdateView flag set
 * by isUpdateView decides whether success dialogs close the activity or refresh navigation.
 * Activity results go only to the plan page whose type matches the result's "plan_type" extra.
 */
package com.ixranix.android.reco99fm.conversion

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.general.utils.Utils
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.myAccount.InviteMembersActivity
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.ixranix.android.reco99fm.settings.profile.ToastDialog
import com.zalrafen.infrastructure.mvvm.view.BaseFragment

import kotlinx.android.synthetic.main.fragment_conversion.*

class ConversionFragment : BaseFragment<ConversionViewModel>() {

  private val DEFAULT_PADDING = 20
  private val PAGE_MARGIN = 10

  private lateinit var mViewPager: HeightWrappedViewPager
  private lateinit var mAdapter: PagerAdapter
  private var mIsUpdateView = false

  override fun getViewModelClass(): Class<ConversionViewModel> = ConversionViewModel::class.java

  override fun getLayout(): Int = R.layout.fragment_conversion

  override fun initView(mRootView: ViewGroup) {
    initViewPager()

    // May be null; the icon then falls back to FREE, but the null is passed on so that no plan
    // page becomes the start page.
    val subscriptionTypeNum = mViewModel.getSubscriptionType()
    val subscriptionType =
      User.SubscriptionType.fromInt(subscriptionTypeNum ?: User.SubscriptionType.FREE.numeric)

    current_plan_image.setImageResource(subscriptionType.icon)
    loader.visibility = View.VISIBLE
    observeLiveData(subscriptionTypeNum)

    val model = requireActivity().run {
      ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    model.liveData.observe(this) { state ->
      if (state is MainViewState.PlayerReady) {
        // Adds bottom padding once playback reaches Playing; nothing in this class removes it
        // later.
        state.playerLiveData.observe(this) { playerState ->
          if (playerState is PlayerState.Playing) {
            enablePlayerMode()
          }
        }
      }
    }
  }

  private fun observeLiveData(subscriptionTypeNum: Int?) {
    val model = requireActivity().run {
      ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    // Each state is handled here on the main thread; Loading does nothing because the loader is
    // already visible from initView.
    mViewModel.liveData.observe(this) { state ->
      when (state) {
        is ConversionViewState.Loading -> {
        }
        is ConversionViewState.StartPayment -> {
          NavigationUtils.payment(
            requireActivity(),
            ConversionPlanFragment.PAYMENT_DETAILS_CODE,
            state.planType,
            state.price,
            false
          )
        }
        is ConversionViewState.PaymentPlans -> {
          loader.visibility = View.GONE
          // Only visible plans get a page, so the start position is the number of pages added
          // before it. position stays 0 when no plan matches the subscription type.
          val startPosition = state.list.run {
            // Example: plans A (visible), B (hidden) and C (visible, matching) give pages A and C,
            // and position becomes 1.
            var position = 0
            forEach {
              if (it.isVisible) {
                val isStartPosition = subscriptionTypeNum != null && it.type == subscriptionTypeNum
                if (isStartPosition) {
                  // count is read before addFragment, so it is the index of the page about to be
                  // added.
                  position = mAdapter.count
                }
                // mIsUpdateView is copied into each page when it is created, so it must be set
                // before the plan list arrives to reach the pages.
                val fragment = ConversionPlanFragment.newInstance(
                  it.type,
                  it.price,
                  isStartPosition,
                  mIsUpdateView
                )
                mAdapter.addFragment(fragment)
              }
            }
            position
          }

          // The adapter is attached only after every page is added, and then the pager jumps to
          // the start page.
          mViewPager.adapter = mAdapter
          mViewPager.currentItem = startPosition
        }
        is ConversionViewState.Error -> {
          loader.visibility = View.GONE
          val title = getString(R.string.oops)
          GeneralDialog.newInstance(title, state.message, R.drawable.ic_sad_bunny)
            .show(fragmentManager!!, "")
        }
        is ConversionViewState.UpdateSuccess -> {
          val dialog = ToastDialog.newInstance(getString(R.string.conversion_success))
          dialog.setDismissListener(object : ToastDialog.OnDismissListener {
            override fun onDismiss() {
              // Family pro users are sent to invite members first; the activity then finishes or
              // navigation refreshes either way.
              if (state.subscriptionType == User.SubscriptionType.FAMILY_PRO.numeric) {
                NavigationUtils.navigateBetweenActivity(
                  requireActivity(),
                  InviteMembersActivity::class.java
                )
              }
              if (mIsUpdateView) {
                requireActivity().finish()
              } else {
                // Asks the activity's MainViewModel to rebuild navigation for the new plan.
                model.liveData.postValue(MainViewState.RefreshNavigation)
              }
            }
          })
          dialog.show(fragmentManager!!, "")
        }
        is ConversionViewState.CancelSuccess -> {
          val dialog = ToastDialog.newInstance(getString(R.string.package_cancel_success))
          dialog.setDismissListener(object : ToastDialog.OnDismissListener {
            override fun onDismiss() {
              // Outside update mode nothing happens after the dialog closes.
              if (mIsUpdateView) {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
              }
            }
          })
          dialog.show(fragmentManager!!, "")
        }
      }
    }
  }

  private fun enablePlayerMode() {
    // A 110 dp bottom gap, converted to pixels.
    container_conversion.setPadding(0, 0, 0, requireActivity().convertDpToPixel(110f).toInt())
  }

  private fun initViewPager() {
    mViewPager = view_pager
    mAdapter = PagerAdapter(childFragmentManager)

    // Side padding with clipToPadding off lets neighbouring pages show at the edges, separated by
    // the page margin.
    mViewPager.setPadding(Utils.dpToPx(context, DEFAULT_PADDING), 0, Utils.dpToPx(context, DEFAULT_PADDING), 0)
    mViewPager.clipToPadding = false
    mViewPager.pageMargin = Utils.dpToPx(context, PAGE_MARGIN)
  }

  // Update mode hides the headline and plan text, shows the current plan, and removes the scroll
  // padding.
  fun isUpdateView(isUpdateView: Boolean) {
    mIsUpdateView = isUpdateView
    iv_title.visibility = if (isUpdateView) View.GONE else View.VISIBLE
    tv_plan.visibility = if (isUpdateView) View.GONE else View.VISIBLE
    current_plan_title.visibility = if (isUpdateView) View.VISIBLE else View.GONE
    current_plan_image.visibility = if (isUpdateView) View.VISIBLE else View.GONE
    if (isUpdateView) {
      scroll_container.setPadding(0, 0, 0, 0)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Null when no intent comes back; a result without the extra gives 0.
    val planType = data?.getIntExtra("plan_type", 0)
    repeat(mAdapter.count) {
      // Every page is added by observeLiveData as a ConversionPlanFragment, so the cast holds.
      val fragment = mAdapter.getItem(it) as ConversionPlanFragment
      if (planType != null && fragment.mPlanType == planType) {
        fragment.onActivityResult(requestCode, resultCode, data)
      }
    }
  }
}
