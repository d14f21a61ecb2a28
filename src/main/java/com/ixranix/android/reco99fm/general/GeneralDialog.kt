/*
 * Shows a one-button alert dialog with a title, message, image and an optional secondary "not
 * right now" link, all read from the fragment arguments that newInstance packs under the companion
 * keys. onViewCreated calls initView, which fills the views and subscribes to clicks on both
 * buttons. Each click records which button was pressed in toCallAction and toCallCancel, then
 * starts the animated dismiss. onDismiss reads those flags to choose which listener, if any, to
 * notify. The click subscriptions are held in mDisposables until onDestroy disposes them.
 */
package com.ixranix.android.reco99fm.general

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.ixranix.android.reco99fm.R
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.disposables.CompositeDisposable

open class GeneralDialog : BaseAnimDialog() {


    /**
     * Only the close button's dismissal reaches this listener, from onDismiss; while it is null,
     * nothing is called.
     */
    private var onDismissListener: OnDismissListener? = null
    private var onCancelListener: OnCancelListener? = null

    fun setOnDismissListener(onDismissListener: OnDismissListener?) {
        this.onDismissListener = onDismissListener
    }

    fun setOnCancelListener(onCancelListener: OnCancelListener?) {
        this.onCancelListener = onCancelListener
    }
    /**
     * Only the click handlers set these flags. A dismissal from any other path leaves both false,
     * so onDismiss calls neither listener.
     */
    var toCallAction = false
    var toCallCancel = false

    interface OnDismissListener {
        fun onDialogApprove()
    }

    interface OnCancelListener {
        fun onDialogCancel()
    }


    override fun getContentView(): ViewGroup = requireView().findViewById(R.id.rl_content)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

    }

    val mDisposables = CompositeDisposable()

    private fun initView() {
        // Each value falls back to a default when arguments is null. A missing SHOW_NOT_RIGHT_NOW
        // key reads as false, and a null showNotRightNow passed to newInstance leaves that key
        // out.
        val message: String = arguments?.getString(MESSAGE) ?: ""
        val title: String = arguments?.getString(TITLE) ?: ""
        val image: Int = arguments?.getInt(IMAGE) ?: 0
        // newInstance always stores ACTION_TEXT, so R.string.close is used only when there are no
        // arguments. An empty actionText keeps the button's layout text because of the isNotEmpty
        // check below.
        val actionText: String = arguments?.getString(ACTION_TEXT) ?: getString(R.string.close)
        val showNotRightNow: Boolean = arguments?.getBoolean(SHOW_NOT_RIGHT_NOW) ?: false
        val notRightNowText: String = arguments?.getString(NOT_RIGHT_NOW_TEXT, "") ?: ""

        // An empty string leaves the layout's default label on the link.
        if (notRightNowText.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.not_right_now).text = notRightNowText
        }
        if (message.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_message).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.not_right_now).visibility = if (showNotRightNow) View.VISIBLE else View.GONE
        val notRightNow: TextView = requireView().findViewById(R.id.not_right_now)
        // Each handler sets both flags, so a later click overwrites an earlier one. The last click
        // before the dismissal finishes decides which listener runs.
        val notRightNowClick = RxView.clicks(notRightNow).subscribe {
            toCallAction = false
            toCallCancel = true
            dismissWithAnim()

        }
        mDisposables.add(notRightNowClick)
        val closeButton: Button = requireView().findViewById(R.id.btn_close)
        val closeClick = RxView.clicks(closeButton).subscribe {
            toCallAction = true
            toCallCancel = false
            dismissWithAnim()
        }
        mDisposables.addAll(notRightNowClick, closeClick)

        if (actionText.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.btn_close).text = actionText
        }
        // These lookups assume the layout from getLayout contains every one of these ids, so any
        // subclass layout must keep them.
        requireView().findViewById<TextView>(R.id.tv_message).text = message
        requireView().findViewById<TextView>(R.id.tv_title).text = title
        requireView().findViewById<ImageView>(R.id.general_image).setImageResource(image)


    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables.dispose()
    }

    /**
     * For example, a tap on btn_close sets toCallAction to true, so onDialogApprove runs once the
     * dialog is gone. A tap on not_right_now calls onDialogCancel instead.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (toCallAction) {
            onDismissListener?.onDialogApprove()

        }else if (toCallCancel){
            onCancelListener?.onDialogCancel()

        }
    }

    companion object {
        private const val MESSAGE = "message"
        private const val TITLE = "title"
        private const val IMAGE = "image"
        private const val ACTION_TEXT = "action_text"
        private const val SHOW_NOT_RIGHT_NOW = "show_not_right_now"
        private const val NOT_RIGHT_NOW_TEXT = "not_right_now_text"

        /**
         * Every value travels as a fragment argument, so it survives when the fragment manager
         * re-creates the fragment. A null showNotRightNow skips its key entirely.
         */
        fun newInstance(title: String, message: String, @DrawableRes image: Int, actionText: String = "", showNotRightNow: Boolean? = false, notRightNowText: String = ""): GeneralDialog {
            val bundle = Bundle()
            bundle.putString(MESSAGE, message)
            bundle.putString(TITLE, title)
            bundle.putInt(IMAGE, image)
            bundle.putString(ACTION_TEXT, actionText)
            bundle.putString(NOT_RIGHT_NOW_TEXT, notRightNowText)
            if (showNotRightNow != null) bundle.putBoolean(SHOW_NOT_RIGHT_NOW, showNotRightNow)
            val fragment = GeneralDialog()
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun getLayout(): Int = R.layout.dialog_general
}
