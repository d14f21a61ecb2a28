/*
 * Reuses GeneralDialog's behaviour with a different layout and content root, so the inherited
 * initView fills the same view ids inside dialog_general_lite. The same listeners fire on dismiss.
 * Its own newInstance builds the argument bundle with key strings identical to the parent's
 * private ones. The two sets must stay in sync, because the inherited initView reads the parent's
 * constants.
 */
package com.ixranix.android.reco99fm.general

import android.os.Bundle
import android.view.ViewGroup

import androidx.annotation.DrawableRes

import com.ixranix.android.reco99fm.R

class GeneralDialogLite: GeneralDialog() {

    override fun getContentView(): ViewGroup = requireView().findViewById(R.id.cl_content)

    override fun getLayout(): Int = R.layout.dialog_general_lite

    companion object {
        /**
         * These duplicate GeneralDialog's private keys. Changing only one side would make initView
         * read default values.
         */
        private const val MESSAGE = "message"
        private const val TITLE = "title"
        private const val IMAGE = "image"
        private const val ACTION_TEXT = "action_text"
        private const val SHOW_NOT_RIGHT_NOW = "show_not_right_now"
        private const val NOT_RIGHT_NOW_TEXT = "not_right_now_text"

        fun newInstance(title: String, message: String, @DrawableRes image: Int, actionText: String = "", showNotRightNow: Boolean? = false, notRightNowText: String = ""): GeneralDialog {
            val bundle = Bundle()
            bundle.putString(MESSAGE, message)
            bundle.putString(TITLE, title)
            bundle.putInt(IMAGE, image)
            bundle.putString(ACTION_TEXT, actionText)
            bundle.putString(NOT_RIGHT_NOW_TEXT, notRightNowText)
            if (showNotRightNow != null) bundle.putBoolean(SHOW_NOT_RIGHT_NOW, showNotRightNow)
            val fragment = GeneralDialogLite()
            fragment.arguments = bundle
            return fragment
        }

    }

}
