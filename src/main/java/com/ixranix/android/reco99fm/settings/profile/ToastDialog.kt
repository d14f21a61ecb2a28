/*
 * Shows a short toast-like message as a full-screen transparent DialogFragment, either centered or
 * at the bottom. It closes itself after a timer, on a tap, or when touched outside. The companion
 * factories put title, subtitle, image and position into the arguments Bundle, and onCreateView
 * and onViewCreated read them back, so instances must come from newInstance or
 * newDownloadInstance. The close timer starts in onCreateView and is disposed in onDestroyView,
 * and onDismiss then tells the optional OnDismissListener.
 */
package com.ixranix.android.reco99fm.settings.profile

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixranix.android.reco99fm.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ToastDialog : DialogFragment() {

    /**
     * A plain field, not stored in arguments, so a dialog that the system re-creates has no
     * listener.
     */
    private var mDismissListener: OnDismissListener? = null
    private var subscribeTimerToClose: Disposable? = null

    fun getDismissListener(): OnDismissListener? {
        return mDismissListener
    }

    fun setDismissListener(mDismissListener: OnDismissListener?) {
        this.mDismissListener = mDismissListener
    }

    companion object {
        /**
         * Timer lengths in seconds: LENGTH_LONG for the DOWNLOAD_COMPLETE title, LENGTH_SHORT for
         * any other title.
         */
        const val LENGTH_SHORT: Long = 2
        const val LENGTH_LONG: Long = 7
        const val TITLE = "text"
        const val SUB_TITLE = "sub_title"
        const val IS_BOTTOM = "is_bottom"
        const val IMAGE = "image"
        const val DOWNLOAD_COMPLETE = "ההורדה הושלמה"
        /**
         * A null image leaves IMAGE out of the Bundle; the subtitle is stored as a String.
         */
        fun newInstance(title: String = "השינויים נשמרו בהצלחה", subtitle: String = "", image: Int? = R.drawable.success_gradient_small, isBottom: Boolean = false): ToastDialog {
            val args = Bundle()
            val toastDialog = ToastDialog()
            args.putString(TITLE, title)
            args.putString(SUB_TITLE, subtitle)
            args.putBoolean(IS_BOTTOM, isBottom)
            image?.let { args.putInt(IMAGE, it) }
            toastDialog.arguments = args
            return toastDialog
        }

        /**
         * The subtitle goes in as a CharSequence so its spans survive; onViewCreated's
         * getCharSequence branch shows it with link clicks enabled.
         */
        fun newDownloadInstance(subtitle: SpannableString = SpannableString("למעבר להורדות לחץ כאן")): ToastDialog {
            val args = Bundle()
            val toastDialog = ToastDialog()
            args.putString(TITLE, DOWNLOAD_COMPLETE)
            args.putCharSequence(SUB_TITLE, subtitle)
            args.putBoolean(IS_BOTTOM, true)
            args.putInt(IMAGE, R.drawable.download_complete)
            toastDialog.arguments = args
            return toastDialog
        }
    }

    /**
     * Commits the add directly and only logs an IllegalStateException, such as one thrown once the
     * manager's state is saved, so in that case the toast is simply not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }

    /**
     * The window fills the screen with a transparent background, so the inflated layout decides
     * where the message sits.
     */
    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(true)
    }

    /**
     * FLAG_DIM_BEHIND with a dimAmount of 0 leaves the content behind the dialog undimmed; the !!
     * requires the dialog window to exist by onStart.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog?.window!!
        val windowParams = window.attributes
        windowParams.dimAmount = 0.0f
        windowParams.flags = windowParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        window.attributes = windowParams
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // arguments must be set, as the factories do; the !! throws otherwise.
        val isBottom = arguments?.getBoolean(IS_BOTTOM)!!
        val view = inflater.inflate(if (isBottom) R.layout.dialog_toast_bottom else R.layout.dialog_toast, container, false)
        // The timer fires on the main thread and uses dismissAllowingStateLoss, so it can close
        // the dialog even after state was saved.
        subscribeTimerToClose = Flowable.timer(
                if (arguments?.getString(TITLE) == DOWNLOAD_COMPLETE) LENGTH_LONG
                else LENGTH_SHORT,
                TimeUnit.SECONDS
            ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                dismissAllowingStateLoss()
            }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(arguments?.getBoolean(IS_BOTTOM) == true) {
            view.findViewById<ImageView>(R.id.general_image).visibility = View.GONE
        }
        // getInt yields 0 when IMAGE was never put, and setImageResource(0) then leaves the view
        // without an image.
        arguments?.getInt(IMAGE)?.let { view.findViewById<ImageView>(R.id.general_image).setImageResource(it) }
        arguments?.getString(TITLE)?.let { view.findViewById<TextView>(R.id.tv_title).text = it }
        // getString returns null for the SpannableString from newDownloadInstance, so this block
        // handles only plain subtitles; an empty subtitle keeps the layout's own visibility.
        arguments?.getString(SUB_TITLE)?.let {
            if (it.isNotEmpty()) {
                view.findViewById<TextView>(R.id.tv_sub_title).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_sub_title).text = it
            }
        }
        // A String subtitle also passes getCharSequence, so this block runs for it too and sets
        // the same text again. A SpannableString is read only here, and LinkMovementMethod makes
        // its clickable spans respond.
        arguments?.getCharSequence(SUB_TITLE)?.let {
            if (it.isNotEmpty()){
                view.findViewById<TextView>(R.id.tv_sub_title).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_sub_title).setText(it, TextView.BufferType.SPANNABLE)
                view.findViewById<TextView>(R.id.tv_sub_title).movementMethod = LinkMovementMethod.getInstance()
            }
        }
        // A tap anywhere on the message closes it before the timer runs out.
        view.setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the close timer so it cannot dismiss a dialog whose view is gone.
        subscribeTimerToClose?.dispose()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mDismissListener?.onDismiss()
    }

    interface OnDismissListener {
        fun onDismiss()
    }
}
