/*
 * Base for dialogs that grow in when shown and shrink away when closed. When the dialog shows,
 * openAnim scales and fades the window's decor view up over 500 ms, then fades the subclass's
 * content view in over 100 ms. dismissWithAnim plays these in reverse order and dismisses only
 * after the window has shrunk.
 */
package com.ixranix.android.reco99fm.general

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import android.graphics.drawable.ColorDrawable

/**
 * Dialog that animates its opening and closing by scaling and fading its window
 */
abstract class BaseAnimDialog : DialogFragment()
{
    /**
     * Layout resource inflated as the dialog's root; its root must be a ViewGroup or the cast in
     * onCreateView throws.
     */
    abstract fun getLayout(): Int
    /**
     * View whose alpha is animated alongside the window; the scale-up makes it visible when it
     * ends.
     */
    abstract fun getContentView(): ViewGroup?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(getLayout(), container, false) as ViewGroup
        // Ties openAnim to each showing of the dialog rather than to inflation.
        dialog?.setOnShowListener { openAnim() }
        return view
    }

    override fun onResume()
    {
        super.onResume()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // A transparent window background means only the layout's own drawing scales and fades.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun openAnim()
    {
        val view = dialog?.window?.decorView
        val scaleUp = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f),
            PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f),
            PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f))
        scaleUp.duration = 500
        scaleUp.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {}

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                if (getContentView() != null)
                    getContentView()?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(p0: Animator) {}

            override fun onAnimationEnd(p0: Animator) {}

            override fun onAnimationStart(p0: Animator) {}

            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}
        })

        // The pivot sits at half the measured height, so an 800 px view gets 400 and grows from
        // its vertical middle.
        view?.pivotY = (view!!.measuredHeight / 2).toFloat()
        view?.pivotX = (view!!.measuredHeight / 2).toFloat()

        val fadeInTitleAnim = ObjectAnimator.ofFloat(getContentView(), "alpha", 0.0f, 1.0f)
        fadeInTitleAnim.duration = 100

        val animatorSet = AnimatorSet()
        // before() starts the content fade only after the 500 ms scale-up ends, for 600 ms in all.
        animatorSet.play(scaleUp).before(fadeInTitleAnim)
        animatorSet.start()
    }

    fun dismissWithAnim()
    {
        // Needs a live dialog and window; the non-null assertions throw if this is called before
        // creation or after dismissal.
        val view = dialog!!.window!!.decorView
        val scaleDown = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f),
            PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f),
            PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)
        )
        scaleDown.duration = 500

        view.pivotY = (view.measuredHeight / 2).toFloat()

        scaleDown.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {}

            override fun onAnimationEnd(p0: Animator) {
                // Dismissing here lets the shrink finish first; allowing state loss avoids an
                // exception if state was already saved.
                dismissAllowingStateLoss()
            }
            override fun onAnimationCancel(p0: Animator) {}

            override fun onAnimationStart(p0: Animator) {}
        })

        val fadeOutTitleAnim = ObjectAnimator.ofFloat(getContentView(), "alpha", 1.0f, 0.0f)
        fadeOutTitleAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {}

            override fun onAnimationEnd(p0: Animator) {
                getContentView()?.visibility = View.INVISIBLE
            }
            override fun onAnimationCancel(p0: Animator) {}

            override fun onAnimationStart(p0: Animator) {}
        })
        fadeOutTitleAnim.duration = 100
        val animatorSet = AnimatorSet()
        // after() runs the 100 ms content fade first, then the 500 ms shrink.
        animatorSet.play(scaleDown).after(fadeOutTitleAnim)
        animatorSet.start()
    }
}
