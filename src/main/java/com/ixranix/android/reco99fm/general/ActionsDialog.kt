/*
 * A reusable confirmation dialog built from arguments packed by newInstance: an image, a title, a
 * message, and texts for an action button and a cancel button. onViewCreated copies those
 * arguments into the inflated layout and can restyle both buttons for a positive action. It then
 * subscribes to button clicks through RxBinding. Either click notifies the listener set through
 * setActionListener and then dismisses the dialog, and the subscriptions stay in mDisposables
 * until onDestroy clears them.
 */
package com.ixranix.android.reco99fm.general

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixranix.android.reco99fm.R
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.disposables.CompositeDisposable

class ActionsDialog : DialogFragment() {

    /**
     * Holds both click subscriptions; clear() in onDestroy disposes them but leaves the container
     * reusable.
     */
    val mDisposables = CompositeDisposable()
    /**
     * Kept outside the arguments bundle, so a recreated dialog has no listener until one is set
     * again; with null, clicks only dismiss.
     */
    private var actionListener: ActionsListener? = null

    fun setActionListener(actionListener: ActionsListener?) {
        this.actionListener = actionListener
    }

    companion object {
        const val IMAGE = "image"
        const val TITLE = "title"
        const val MESSAGE = "message"
        const val ACTION_TEXT = "action_text"
        const val CANCEL_TEXT = "cancel_text"
        const val IS_POSITIVE = "is_positive"

        /**
         * Stores every value in the fragment arguments so it survives recreation; message defaults
         * to empty and isPositive to false.
         */
        fun newInstance(
                image : Int,
                title : String,
                message : String = "",
                actionText : String,
                cancelText : String,
                isPositive : Boolean = false) : ActionsDialog {
            val actionsDialog = ActionsDialog()
            val bundle = Bundle()
            bundle.putInt(IMAGE, image)
            bundle.putString(TITLE, title)
            bundle.putString(MESSAGE, message)
            bundle.putString(ACTION_TEXT, actionText)
            bundle.putString(CANCEL_TEXT, cancelText)
            bundle.putBoolean(IS_POSITIVE, isPositive)
            actionsDialog.arguments = bundle
            return actionsDialog
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        val v = inflater.inflate(R.layout.actions_dialog, container, false) as ViewGroup
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is absent.
            val image = it.getInt(IMAGE)
            view.findViewById<ImageView>(R.id.general_image).setImageResource(image)
        }
        view.findViewById<TextView>(R.id.tv_title).text = arguments?.getString(TITLE)
        view.findViewById<TextView>(R.id.tv_message).text = arguments?.getString(MESSAGE)
        view.findViewById<Button>(R.id.btn_action).text = arguments?.getString(ACTION_TEXT)
        view.findViewById<Button>(R.id.btn_cancel).text = arguments?.getString(CANCEL_TEXT)
        arguments?.getBoolean(IS_POSITIVE)!!.let {
            // Positive mode switches to the light-border cancel background and the gradient action
            // background; otherwise the layout defaults stay.
            if (it){
                view.findViewById<Button>(R.id.btn_cancel).setBackgroundResource(R.drawable.eco_border_light)
                view.findViewById<Button>(R.id.btn_action).setBackgroundResource(R.drawable.turquise_gradient_button)
            }
        }

        val actionClick = RxView.clicks(view.findViewById<Button>(R.id.btn_action))
                .subscribe {
                    actionListener?.onAction()
                    // The listener runs before dismissal, and the state-loss variant still
                    // dismisses after the host has saved its state.
                    dismissAllowingStateLoss()
                }
        val cancelClick = RxView.clicks(view.findViewById<Button>(R.id.btn_cancel))
                .subscribe {
                    actionListener?.onCancel()
                    dismissAllowingStateLoss()
                }
        mDisposables.addAll(actionClick, cancelClick)
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume, once the dialog window is showing, to make the dialog full width with
        // content height.
        dialog?.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }

    interface ActionsListener {
        fun onAction()
        fun onCancel()
    }
}
