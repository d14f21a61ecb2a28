package com.ixranix.android.reco99fm.OnBoarding.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingAnswer
import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

/**
 * The selection mode is fixed for each adapter instance. Every holder gets the same listener and
 * the same mode.
 */
class AnswersAdapter (
    val answerClickListener: AnswerClickListener,
    val isMultiSelect: Boolean
) : BaseRecyclerAdapter<AnswerViewHolder, OnBoardingAnswer>(){
    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary [View.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passing false for attachToRoot leaves the RecyclerView to add the row to the parent
        // itself.
        return AnswerViewHolder(inflater.inflate(R.layout.answer_item, parent, false), answerClickListener, isMultiSelect)
    }

    /**
     * This function should return the class of the data this adapter is going to deal with
     */
    override fun getDataType(): Class<OnBoardingAnswer> {
        // Gives the base adapter the runtime class of its items.
        return  OnBoardingAnswer::class.java
    }

}
