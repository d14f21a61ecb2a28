package com.ixranix.android.reco99fm.OnBoarding.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingAnswer
import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseViewHolder

class AnswerViewHolder(
    val view: View,
    val answerClickListener: AnswerClickListener,
    val isMultiSelect: Boolean
) : BaseViewHolder<OnBoardingAnswer>(view) {
    /**
     * This function should work with data, then update Views in the [view] object
     *
     * @param t the data object to work with
     * @param position the position in the recyclerview
     */
    override fun bind(t: OnBoardingAnswer?, position: Int) {
        Glide.with(view.context).load(t?.imageUrl).into(view.findViewById<ImageView>(R.id.answer_image))
        view.findViewById<TextView>(R.id.answer_text).text = t?.title

        view.setOnClickListener {
            // The flag is toggled before the listener runs, so the listener sees the new state.
            // Both t and isSelected must be non-null here.
            t!!.isSelected = !(t.isSelected!!)
            answerClickListener.onAnswerClicked(t)
            // In single-select mode the indicator is not redrawn on click; only the next bind
            // updates it.
            if (isMultiSelect) {
                view.findViewById<View>(R.id.selection_indicator)
                    .setBackgroundResource(if (t.isSelected!!) R.drawable.eco_gradient_bg else 0)
            }
        }

        // Rows are recycled, so the background is always reset from the stored flag. Resource 0
        // clears it.
        view.findViewById<View>(R.id.selection_indicator)
            .setBackgroundResource(if (t?.isSelected!!) R.drawable.eco_gradient_bg else 0)
    }
}
