/*
 * Fills the profile view with the current user's nickname, email, birth date and a gender-based
 * avatar, read from the ProfileViewModel shared with the host activity. A link opens the
 * onboarding questionnaire dialog. After filling the view, the fragment posts the None state to
 * the shared view model.
 */
package com.ixranix.android.reco99fm.settings.profile

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.ixranix.android.reco99fm.OnBoarding.view.dialog.OnBoardingDialog
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.Utils
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.SimpleFragment
import io.reactivex.disposables.Disposable

/**
 * The layout can be swapped through the constructor and defaults to the profile layout.
 */
class ProfileFragment(private val layout: Int = R.layout.fragment_profile)  : SimpleFragment() {
    private var mPreferencesQuestionnaireClicks: Disposable? = null
    lateinit var mViewModel: ProfileViewModel


    override fun getLayout(): Int = layout

    override fun initView(mRootView: ViewGroup) {
        // Scoped to the activity, so this fragment reads the same user and state that
        // ProfileActivity uses.
        mViewModel = ViewModelProviders.of(lifecycleActivity!!).get(ProfileViewModel::class.java)
        updateUi(mViewModel.currentUser)
        mViewModel.liveData.postValue(ProfileViewState.None)
    }

    private fun updateUi(currentUser: User?) {
        // With no user, nothing is filled and no click subscription is made.
        if (currentUser == null) return
        // An empty nickname or a missing birth date is shown as a dash; a null nickname throws at
        // the !!.
        val userName = if (currentUser.nickname!!.isEmpty()) getString(R.string.dash) else currentUser.nickname
        val date = if (currentUser.dateOfBirth == null) getString(R.string.dash) else Utils.getShortDateString(currentUser.dateOfBirth)
        requireView().findViewById<TextView>(R.id.tv_user_name).text = userName
        requireView().findViewById<TextView>(R.id.tv_mail).text = currentUser.email
        requireView().findViewById<TextView>(R.id.tv_date_of_birth).text = date


        mPreferencesQuestionnaireClicks = RxView.clicks(requireView().findViewById<TextView>(R.id.tv_preferences_q)).subscribe {
                    val dialog = OnBoardingDialog.newInstance(false)
                    dialog.show(fragmentManager!!, "show")
                }

        // Gender codes 1, 2 and 3 each pick their own avatar; any other value gets the same avatar
        // as 2.
        val genderImage = when (currentUser.gender) {
            1 -> R.drawable.elvis_icon_small
            2 -> R.drawable.girl_avatar
            3 -> R.drawable.undefined_avatar
            else -> R.drawable.girl_avatar
        }
        requireView().findViewById<ImageView>(R.id.iv_gender).setImageResource(genderImage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposed together with the view, since the subscription watches a view inside it.
        mPreferencesQuestionnaireClicks?.dispose()
    }

}
