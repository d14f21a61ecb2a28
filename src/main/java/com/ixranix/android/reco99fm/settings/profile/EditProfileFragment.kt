/*
 * Lets the user edit a nickname, birth date and gender, then hands them to a ProfileViewModel
 * shared with the host activity. initView fills and binds the views through updateUi, then
 * observes the ViewModel's state. Loading swaps the bottom buttons for a loader, and Error
 * restores them with a toast. EditSuccess leaves edit mode and shows a ToastDialog. The chosen
 * gender and date live in mGender and mCalendar: click handlers and the date picker write them,
 * and clickOnSave reads them. The click subscriptions are gathered in a CompositeDisposable that
 * is cleared in onDestroyView.
 */
package com.ixranix.android.reco99fm.settings.profile

import android.app.DatePickerDialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.utils.Utils
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.SimpleFragment
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import java.util.Date

/**
 * Implements OnDateSetListener itself, so a date picked in openDatePicker arrives in onDateSet.
 */
class EditProfileFragment(@LayoutRes private val layout: Int = R.layout.fragment_edit_profile): SimpleFragment(), DatePickerDialog.OnDateSetListener {

    private lateinit var mUndefined: ConstraintLayout
    private lateinit var mBoy: ConstraintLayout
    private lateinit var mGirl: ConstraintLayout
    private lateinit var mEtUserName: EditText
    private lateinit var mTvDateOfBirth: TextView
    lateinit var mViewModel: ProfileViewModel
    private var mCompositeDisposable : CompositeDisposable? = null
    private var mCalendar : Calendar? = null
    /**
     * Gender code passed to editProfile; it stays 0 when no user is loaded, and 0 matches no
     * container.
     */
    private var mGender : Int = 0
    /**
     * Holds the three gender containers, added in updateUi, so toggleSelection can deselect the
     * others.
     */
    val mButtons = arrayListOf<ConstraintLayout>()

    override fun getLayout(): Int {
        return layout
    }

    override fun initView(mRootView: ViewGroup) {
        // Scoping to the activity lets this fragment share currentUser and liveData with
        // ProfileActivity.
        mViewModel = ViewModelProviders.of(getLifecycleActivity()!!).get(ProfileViewModel::class.java)
        updateUi(mViewModel.currentUser)
        // Resets the shared state before observing, since the ViewModel is scoped to the activity
        // and may still hold EditSuccess or Error from an earlier visit. It is set at once, not
        // posted, so the observer below never receives the old state.
        mViewModel.liveData.value = ProfileViewState.None
        mViewModel.liveData.observe(this, Observer { it: ProfileViewState? ->
            when(it){

                is ProfileViewState.Loading -> {
                            requireView().findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.INVISIBLE
                            requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = View.VISIBLE
                            }

                is ProfileViewState.Error -> {
                            requireView().findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
                            requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                            Toast.makeText(context,"error",Toast.LENGTH_SHORT).show()
                            }

                is ProfileViewState.EditSuccess ->{
                            requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                            // On success it takes the same exit path as the Cancel button.
                            clickOnCancel()
                            ToastDialog.newInstance().show(
                                fragmentManager!!,"")
                            }
            }
        })
    }


    private fun updateUi(currentUser:User?) {
        // A fresh container collects this pass's subscriptions, added together at the end.
        mCompositeDisposable = CompositeDisposable()
        findView()
        // With a null user no click is bound, so save, cancel and the date picker do nothing.
        currentUser?.let {
            var userName: String? =
                if (it.nickname!!.isEmpty()) getString(R.string.dash) else it.nickname
            val date = if (it.dateOfBirth == null) getString(R.string.dash) else Utils.getShortDateString(
                it.dateOfBirth
            )
            // onDateSet changes this instance in place, and clickOnSave passes the same instance
            // to editProfile.
            mCalendar = mViewModel.getCurrentCalenderInstance()
            mGender = it.gender
            mEtUserName.setText(userName)
            mTvDateOfBirth.text = date
            mButtons.add(mBoy)
            mButtons.add(mGirl)
            mButtons.add(mUndefined)



            val undefined = RxView.clicks(mUndefined).subscribe{
                mGender = 3
                toggleSelection(mUndefined)
            }
            val boy = RxView.clicks(mBoy).subscribe{
                mGender = 1
                toggleSelection(mBoy)
            }
            val girl = RxView.clicks(mGirl).subscribe{
                mGender = 2
                toggleSelection(mGirl)
            }
            val btnSave = RxView.clicks(requireView().findViewById<Button>(R.id.btn_save)).subscribe{
                clickOnSave()
                val action = getString(R.string.edit_profile_save_button)
                fireEvent(this, action)
            }

            val btnCancel = RxView.clicks(requireView().findViewById<Button>(R.id.btn_cancel)).subscribe{
                clickOnCancel()
                val action = getString(R.string.edit_profile_cancel_button)
                fireEvent(this, action)

            }
            val clickOnDate = RxView.clicks(mTvDateOfBirth).subscribe{
                openDatePicker()

            }
            // Each tap on the name field wipes its text and hides the invalid-name message.
            val nickNameClick = RxView.clicks(mEtUserName).subscribe({
                mEtUserName.setText("")
                requireView().findViewById<TextView>(R.id.tv_invalid_username).visibility = View.GONE
            })


            // gender codes: 1 = boy, 2 = girl, 3 = undefined
            when (mGender) {

                // performClick runs the click subscription bound above, so it must follow the
                // subscribing. It highlights the stored gender and sets mGender to the same code.
                1 -> mBoy.performClick()
                2 -> mGirl.performClick()
                3 -> mUndefined.performClick()

            }

            mCompositeDisposable?.addAll(undefined,boy,girl,btnSave,btnCancel,clickOnDate,nickNameClick)


        }
    }

    private fun clickOnCancel() {
        (getLifecycleActivity() as ProfileActivity).changeToProfileMode()
        NavHostFragment.findNavController(this@EditProfileFragment).popBackStack()
    }

    /**
     * The picker opens at the held date. mCalendar is set whenever this click is bound, since both
     * happen in updateUi with a user.
     */
    private fun openDatePicker() {
        val dlg = context?.let{
            val mcal = mCalendar
            DatePickerDialog(it,this, mcal!!.get(Calendar.YEAR), mcal.get(Calendar.MONTH), mcal.get(Calendar.DAY_OF_MONTH))
        }

        // A max date of now rules out picking a future birth date.
        dlg?.datePicker?.maxDate = Date().time
        dlg?.show()
    }

    private fun clickOnSave()
    {

        // Rejects an empty name and any name starting with "-". Example: "" and "-x" show the
        // invalid-name message, while "abc" is saved.
        if(mEtUserName.text.toString().length!= 0 && !mEtUserName.text.toString().startsWith("-"))
        {
            mViewModel.editProfile(mEtUserName.text.toString(),mCalendar,mGender)
        }
        else
            requireView().findViewById<TextView>(R.id.tv_invalid_username).visibility = View.VISIBLE

    }



    private fun findView()
    {
        mUndefined = requireView().findViewById(R.id.undefined_container)
        mBoy = requireView().findViewById(R.id.boy_container)
        mGirl = requireView().findViewById(R.id.girl_container)
        mEtUserName = requireView().findViewById(R.id.et_user_name)
        mTvDateOfBirth = requireView().findViewById(R.id.tv_date_of_birth)

    }



    /**
     * Example: boy is selected and girl is tapped. Girl gets the gradient, the loop greys out boy
     * and deselects him, and girl is then marked selected. Tapping an already selected item
     * changes nothing.
     */
    private fun toggleSelection(itemToToggle: ConstraintLayout) {

        if (!itemToToggle.isSelected) {
            itemToToggle.setBackgroundResource(R.drawable.eco_gradient_bg)

            for (item in mButtons) {

                item.also{
                    // Items are matched by view id, so the three containers need distinct ids.
                    if (it.id != itemToToggle.id && it.isSelected) {
                        it.isSelected = false
                        it.background = ColorDrawable(ContextCompat.getColor(getLifecycleActivity()!!,R.color.light_grey_40))

                    }
                }


            }
        }
        if (!itemToToggle.isSelected)
            itemToToggle.isSelected = !itemToToggle.isSelected
    }


    /**
     * The month is zero-based. Picking 5 March 2001 gives month 2, which sets the calendar's date
     * and shows "05/03/2001".
     */
    override fun onDateSet(p0: DatePicker?, year: Int, month: Int, day: Int) {
        mCalendar?.set(year,month,day)
        mTvDateOfBirth.text = String.format("%02d/%02d/%02d", day, month + 1, year)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing stops click handlers from reaching a destroyed view, and a later updateUi
        // builds a new container.
        mCompositeDisposable?.clear()
    }
}
