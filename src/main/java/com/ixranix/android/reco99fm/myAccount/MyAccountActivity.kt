/*
 * Shows the account screen: the plan icon and, for a family plan, either an editable member list
 * for the admin or a leave-plan action for other members. initView wires the click streams and
 * starts observing the view model's state. onResume rereads the subscription type and user from
 * the view model each time and rebuilds the family section. Removing a member or leaving goes
 * through a confirmation dialog and then a view model call, whose outcome comes back as a
 * MyAccountViewState and is shown as a dialog. Click subscriptions are collected in mDisposables
 * and cleared in onDestroy.
 */
package com.ixranix.android.reco99fm.myAccount

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.ActionsDialog
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.settings.profile.ToastDialog
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseActivity
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.my_account_layout.*

class MyAccountActivity : BaseActivity<MyAccountViewModel>() {

    // Callback the member adapter invokes with the member whose removal was asked for; the member
    // may be null.
    interface RemoveMemberListener {
        fun removeUser(familyMember: FamilyMember?)
    }

    // Holds the click subscriptions made in initView and initFamilyNotAdmin until onDestroy clears
    // them.
    val mDisposables: CompositeDisposable = CompositeDisposable()

    companion object {
        // Request code checked in onActivityResult; a RESULT_OK under it closes this screen too.
        const val CANCEL_SUBSCRIPTION: Int = 7326
    }

    override fun getLayout() = R.layout.my_account_layout

    override fun getViewModelClass() = MyAccountViewModel::class.java

    override fun initView() {
        lifecycle.addObserver(header_view)
        header_view.setBackOrCloseClickListener {
            finish()
        }
        val clicksAddNewFriend = RxView.clicks(add_new_friend_container)
            .subscribe {
                NavigationUtils.navigateBetweenActivity(this@MyAccountActivity, InviteMembersActivity::class.java)
            }
        val clicksChangePlan = RxView.clicks(change_package)
            .subscribe {
                NavigationUtils.conversionPlans(this@MyAccountActivity)
            }

        observeLiveData()

        mDisposables.addAll(clicksAddNewFriend, clicksChangePlan)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the invite or plan screens shows the stored
        // user's current plan and members.
        initBySubscriptionType()
    }

    private fun initBySubscriptionType() {
        val subscriptionType = mViewModel.subscriptionType
        // subscriptionType must be non-null here; a null from the repository throws at the !!
        // before any view changes.
        val subscription = User.SubscriptionType.fromInt(subscriptionType!!)
        val user = mViewModel.user
        package_type.setImageResource(subscription.icon)
        // Only FAMILY_PRO shows family UI: the admin gets the member list and a non-admin gets the
        // leave action. Any other plan hides the family section. user must be non-null whenever
        // the type is FAMILY_PRO.
        when {
            (subscriptionType == User.SubscriptionType.FAMILY_PRO.numeric && user!!.isAdmin) -> {
                initList(user.members?.toList())
            }
            (subscriptionType == User.SubscriptionType.FAMILY_PRO.numeric && !user!!.isAdmin) -> {
                initFamilyNotAdmin()
            }
            else -> toggleFamilyDetails(false)
        }
    }

    private fun observeLiveData() {
        // With the activity as owner, states arrive only while it is started and the observer
        // detaches on destroy; Loading changes nothing on screen.
        mViewModel.liveData.observe(this) { state: MyAccountViewState ->
            when (state) {
                is MyAccountViewState.Loading -> {
                }

                is MyAccountViewState.Error -> {
                    val dialog = GeneralDialog.newInstance(getString(R.string.oops),
                        state.message, R.drawable.ic_sad_bunny)
                    dialog.show(supportFragmentManager, "")
                }

                is MyAccountViewState.RemoveSuccess -> {
                    // RemoveSuccess is only posted after an admin removal. A screen made again
                    // (rotation) gets it before onResume sets the adapter, which then lists the
                    // stored user's members, the removed one already gone.
                    val familyMembersAdapter = list.adapter as FamilyMembersAdapter?
                    familyMembersAdapter?.remove(state.member)
                    // show success message
                    val dialog = ToastDialog.newInstance(getString(R.string.member_removed_success))
                    dialog.show(supportFragmentManager, "")
                }

                is MyAccountViewState.LeaveFamilySuccess -> {
                    // show success message
                    val dialog = ToastDialog.newInstance(getString(R.string.left_family_success))
                    // The screen closes with RESULT_OK only once the toast is dismissed, so the
                    // message is seen first.
                    dialog.setDismissListener(object : ToastDialog.OnDismissListener {
                        override fun onDismiss() {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    })

                    dialog.show(supportFragmentManager, "")
                }
            }
        }
    }

    private fun initFamilyNotAdmin() {
        toggleFamilyDetails(false)
        // Relabels the plan button and adds a click stream that asks for confirmation before
        // mViewModel.leaveFamily runs.
        change_package.text = getString(R.string.leave_package)
        val cancelSubscriptionDisposable = RxView.clicks(change_package)
            .subscribe {
                val dialog = ActionsDialog.newInstance(
                    R.drawable.broken_heart,
                    getString(R.string.are_you_sure_leave_plan),
                    "",
                    getString(R.string.fly_bird),
                    getString(R.string.actually_no)
                )
                dialog.setActionListener(object: ActionsDialog.ActionsListener {
                    override fun onAction() {
                        mViewModel.leaveFamily()
                    }

                    override fun onCancel() {

                    }
                })
                dialog.show(supportFragmentManager, "")
            }
        mDisposables.add(cancelSubscriptionDisposable)
        family_members_empty_layout.visibility = View.GONE
    }

    // Shows or hides the list, invite row, heading and divider together. The empty-state layout is
    // always hidden here, and initList sets it afterwards when needed.
    private fun toggleFamilyDetails(toShow: Boolean) {
        list.visibility = if (toShow) View.VISIBLE else View.GONE
        add_new_friend_container.visibility = if (toShow) View.VISIBLE else View.GONE
        family_members.visibility = if (toShow) View.VISIBLE else View.GONE
        family_members_divider.visibility = if (!toShow) View.GONE else View.VISIBLE
        family_members_empty_layout.visibility = View.GONE
    }

    private fun initList(all: List<FamilyMember>?) {
        toggleFamilyDetails(true)
        // A new adapter is built on each call; its listener confirms with a dialog, and only the
        // positive action asks the view model to remove the member.
        val familyMembersAdapter = FamilyMembersAdapter(object : RemoveMemberListener {
            override fun removeUser(familyMember: FamilyMember?) {
                val text = getString(R.string.are_you_sure_remove_member) + " " + familyMember?.nickname + " " +
                    getString(R.string.are_you_sure_remove_member_2)
                val yesItsTime = getString(R.string.yes_its_time)
                val hellNo = getString(R.string.hell_no)
                val dialog = ActionsDialog.newInstance(R.drawable.broken_heart, text, "", yesItsTime, hellNo)
                dialog.setActionListener(object : ActionsDialog.ActionsListener {
                    override fun onAction() {
                        mViewModel.removeMember(familyMember)
                    }

                    override fun onCancel() {

                    }
                })

                dialog.show(supportFragmentManager, "")
            }
        })
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        list.layoutManager = layoutManager
        list.adapter = familyMembersAdapter
        familyMembersAdapter.update(all)
        // Only an empty list swaps to the empty-state layout. For a null list, isEmpty yields
        // null, not true, so the list stays visible and the empty layout gone. Example: 0 members
        // gives list GONE and empty layout VISIBLE, while 2 members gives the reverse.
        list.visibility = if (all?.isEmpty() == true) {
            View.GONE
        } else {
            View.VISIBLE
        }
        family_members_empty_layout.visibility = if (all?.isEmpty() == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes RESULT_OK on to whoever started this screen and closes it.
        if (requestCode == CANCEL_SUBSCRIPTION && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
