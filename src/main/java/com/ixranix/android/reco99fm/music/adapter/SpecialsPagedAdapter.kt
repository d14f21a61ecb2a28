/*
 * Paged list adapter for specials. It uses PromotionsCategoriesResponse.COMPARATOR to diff pages
 * and builds every row, loading rows included, as a SpecialPagedHolder over special_item, passing
 * on the genre click listener.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.View

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class SpecialsPagedAdapter(comparator: PromotionsCategoriesResponse.COMPARATOR, val genreClickListener: GenresAdapter.GenreClickListener) : BasePagedListAdapter<PromotionsCategoriesResponse, SpecialPagedHolder>(comparator) {


    /**
     * Every position reports type 0, so RecyclerView treats and recycles all rows as one kind.
     */
    override fun getItemViewType(position: Int) = 0

    override fun getLayoutId(): Int? = R.layout.special_item
    override fun getLoadingLayoutId(): Int? = R.layout.special_item

    override fun instantiateViewHolder(view: View): SpecialPagedHolder = SpecialPagedHolder(view, genreClickListener)

    // Make sure it's the same holder class as in `instantiateViewHolder`
    override fun instantiateLoader(view: View): SpecialPagedHolder =
        SpecialPagedHolder(view, genreClickListener)


}
