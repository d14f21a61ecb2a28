/*
 * Shows a contact form with email, phone and message fields, checks the input, sends it through
 * ContactUsViewModel and reacts to the states the view model posts. A click on send runs
 * canProceed, which marks every invalid field. Only when all checks pass is the button swapped for
 * a loader and sendContactUs called. Editing a field clears that field's error. The LiveData
 * observer restores the button and then shows an error text, shows a success dialog that closes
 * the screen, or finishes at once. Click and text subscriptions stay in mDisposables until
 * onDestroy clears them.
 */
package com.ixranix.android.reco99fm.settings

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.extensions.isEmailValid
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.disposables.CompositeDisposable

class ContactUsActivity : PlayingActivity<ContactUsViewModel>() {
    /**
     * Holds the click and text-change subscriptions made in initView; onDestroy clears it.
     */
    val mDisposables = CompositeDisposable()
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        // Each content update from the player calls this, so the scroll view keeps space at its
        // bottom.
        enablePlayerMode()
    }

    private fun enablePlayerMode() {
        // Padding is set only while the bottom padding is still zero; setPadding also sets left,
        // top and right to zero.
        if (findViewById<ScrollView>(R.id.scroll_container).paddingBottom == 0)
            findViewById<ScrollView>(R.id.scroll_container)
                .setPadding(0, 0, 0, convertDpToPixel(100F).toInt())
    }

    /**
     * The floating player view is the only control view returned, and getFloatingControlView
     * returns that same view.
     */
    override fun getControlViews(): List<PlayerControlView> =
        listOf(findViewById(R.id.floating_player_view))

    override fun getFloatingControlView(): PlayerControlView = findViewById(R.id.floating_player_view)
    override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.player_animation)

    override fun initView() {
        bindAudioService()
        observePlayingLiveData()
        // Fills the email field with the current user's address; getUser returns null when there
        // is no user, and the field then stays empty.
        findViewById<EditText>(R.id.email_input).setText(mViewModel.getUser()?.email)
        mDisposables.addAll(
            RxView.clicks(findViewById<TextView>(R.id.send))
                .subscribe {
                    // Invalid input leaves the button enabled; canProceed has already shown the
                    // field errors.
                    if (!canProceed())
                        return@subscribe
                    // Disables the button and shows the loader before the request, so a disabled
                    // button gives no further clicks while the request is pending.
                    initSendButton(false)
                    mViewModel.sendContactUs(
                        findViewById<EditText>(R.id.email_input).text.toString(),
                        findViewById<EditText>(R.id.phone_input).text.toString(),
                        findViewById<EditText>(R.id.message_input).text.toString()
                    )
                    eventsManager.fireEvent(getString(R.string.contact_us_send_button))
                    // Clears any earlier failure text left by an Error state.
                    hideError()
                },
            RxView.clicks(findViewById<ImageView>(R.id.iv_close))
                .subscribe {
                    onBackPressed()
                },
            RxTextView.textChanges(findViewById(R.id.message_input))
                .subscribe {
                    // RxTextView.textChanges emits the current text when subscribed, so each of
                    // these three handlers also runs once in initView and the form starts with no
                    // errors shown.
                    toggleContentError(false)
                },
            RxTextView.textChanges(findViewById(R.id.email_input))
                .subscribe {
                    toggleEmailError(false)
                },
            RxTextView.textChanges(findViewById(R.id.phone_input))
                .subscribe {
                    togglePhoneError(false)
                }
        )
        // Error restores the send button so the user can retry. Success and Finish restore it too:
        // Success then shows a dialog whose approval finishes the activity, and Finish closes at
        // once. Loading changes nothing because the click handler already showed the loader.
        mViewModel.mLiveData.observe(this) { viewState ->
            when (viewState) {
                is ContactUsViewState.Error -> {
                    initSendButton(true)
                    showError(getString(R.string.message_failed))
                }
                is ContactUsViewState.Success -> {
                    findViewById<TextView>(R.id.send).isEnabled = true
                    findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                    findViewById<TextView>(R.id.send).text = getString(R.string.sending)
                    showSuccess()
                }
                is ContactUsViewState.Loading -> {
                }
                is ContactUsViewState.Finish -> {
                    findViewById<TextView>(R.id.send).isEnabled = true
                    findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                    findViewById<TextView>(R.id.send).text = getString(R.string.sending)
                    finish()
                }
            }
        }
    }

    /**
     * true puts back the send label and hides the loader; false blanks the label, shows the loader
     * and disables the button.
     */
    private fun initSendButton(allowed: Boolean) {
        if (allowed) {
            findViewById<TextView>(R.id.send).isEnabled = true
            findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
            findViewById<TextView>(R.id.send).text = getString(R.string.sending)
        } else {
            findViewById<TextView>(R.id.send).isEnabled = false
            findViewById<LottieAnimationView>(R.id.loader).visibility = View.VISIBLE
            findViewById<TextView>(R.id.send).text = ""
        }
    }

    /**
     * Runs all three checks without stopping at the first failure, so every invalid field is
     * marked in one pass. A message made only of spaces and line breaks counts as empty. The phone
     * is optional and is checked only when non-empty.
     */
    private fun canProceed(): Boolean {
        var allowed = true
        if (!findViewById<EditText>(R.id.email_input).text.toString().isEmailValid()) {
            toggleEmailError(true)
            allowed = false
        }
        if (findViewById<EditText>(R.id.message_input).text.toString().replace(" ", "")
                .replace("\n", "").isEmpty()
        ) {
            toggleContentError(true)
            allowed = false
        }
        val phoneNumber = findViewById<EditText>(R.id.phone_input).text.toString()
        if (findViewById<EditText>(R.id.phone_input).text.isNotEmpty() && isInvalidTelOrMobileNo(
                phoneNumber
            )
        ) {
            togglePhoneError(true)
            allowed = false
        }
        return allowed
    }

    // Returns true when the number matches none of the accepted phone formats.
    fun isInvalidTelOrMobileNo(mobileNo: String): Boolean {
        // matches needs the whole string to fit, so spaces or dashes fail every pattern. For
        // example, "0521234567" fits this one as prefix 0, then 5, then the eight digits 21234567,
        // so the method returns false.
        val regexIsraeliCellPhoneNumber = """(00972|0|\+972)[5][0-9]{8}""".toRegex()
        val regexPalestinianCellPhoneNumber = """(00970|0|\+970)[5][0-9]{8}""".toRegex()
        val regexPalestinianFixedPhoneNumber = """(05[0-9]|0[12346789])([0-9]{7})""".toRegex()
        val regexIsraeliFixedPhoneNumber = "(00972|0|\\+972|0|)[2][0-9]{7}".toRegex()
        return !regexIsraeliCellPhoneNumber.matches(mobileNo) &&
                !regexPalestinianCellPhoneNumber.matches(mobileNo) &&
                !regexPalestinianFixedPhoneNumber.matches(mobileNo) &&
                !regexIsraeliFixedPhoneNumber.matches(mobileNo)
    }

    /**
     * Sets or clears the left warning icon, the invalid_email label and the red border; INVISIBLE
     * keeps the label's space, so the layout does not shift.
     */
    private fun toggleEmailError(shouldShow: Boolean) {
        findViewById<EditText>(R.id.email_input).setCompoundDrawablesWithIntrinsicBounds(
            if (shouldShow) R.drawable.warning else 0, 0, 0, 0
        )
        findViewById<TextView>(R.id.invalid_email).visibility =
            if (shouldShow) View.VISIBLE else View.INVISIBLE
        findViewById<EditText>(R.id.email_input).setBackgroundResource(
            if (shouldShow) R.drawable.eco_border_red else R.drawable.eco_border_light
        )
    }

    /**
     * Makes the same three changes as toggleEmailError, on the phone field.
     */
    private fun togglePhoneError(shouldShow: Boolean) {
        findViewById<EditText>(R.id.phone_input).setCompoundDrawablesWithIntrinsicBounds(
            if (shouldShow) R.drawable.warning else 0, 0, 0, 0
        )
        findViewById<TextView>(R.id.invalid_phone).visibility =
            if (shouldShow) View.VISIBLE else View.INVISIBLE
        findViewById<EditText>(R.id.phone_input).setBackgroundResource(
            if (shouldShow) R.drawable.eco_border_red else R.drawable.eco_border_light
        )
    }

    /**
     * The message field shows its error through a separate message_error image, not a compound
     * drawable.
     */
    private fun toggleContentError(shouldShow: Boolean) {
        findViewById<ImageView>(R.id.message_error).visibility =
            if (shouldShow) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.invalid_message).visibility =
            if (shouldShow) View.VISIBLE else View.INVISIBLE
        findViewById<EditText>(R.id.message_input).setBackgroundResource(
            if (shouldShow) R.drawable.eco_border_red else R.drawable.eco_border_light
        )
    }

    /**
     * invalid_content holds the send failure text, apart from the labels of each field.
     */
    private fun hideError() {
        findViewById<TextView>(R.id.invalid_content).visibility = View.INVISIBLE
    }

    private fun showError(error: String) {
        findViewById<TextView>(R.id.invalid_content).visibility = View.VISIBLE
        findViewById<TextView>(R.id.invalid_content).text = error
    }

    /**
     * onDialogApprove finishes the activity, so approving the success dialog closes the contact
     * screen.
     */
    private fun showSuccess() {
        val dialog = GeneralDialog.newInstance(
            getString(R.string.well_be_back_to_you_soon),
            getString(R.string.message_sent),
            R.drawable.success_gradient_big
        )
        dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
            override fun onDialogApprove() {
                this@ContactUsActivity.finish()
            }
        })
        dialog.show(supportFragmentManager, "")
    }

    /**
     * Clearing disposes the view subscriptions, so they stop holding this activity's views after
     * it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }

    override fun getLayout(): Int = R.layout.activity_contact_us

    override fun getViewModelClass() = ContactUsViewModel::class.java
}
