/*
 * Paged adapter for category items. It inflates genres_item for both the normal and the loading
 * layout and builds a GenresPagedHolder with the shared click listener in either case. The diff
 * callback is passed straight to BasePagedListAdapter.
 */
package com.ixranix.android.reco99fm.music.adapter

import androidx.recyclerview.widget.DiffUtil
import android.view.View
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class GenresPagedAdapter(
    diffCallback: DiffUtil.ItemCallback<PromotionsCategoriesResponse>,
    val clickListener: GenresAdapter.GenreClickListener
) : BasePagedListAdapter<PromotionsCategoriesResponse, GenresPagedHolder>(diffCallback) {
    override fun getLayoutId(): Int {
        return R.layout.genres_item
    }

    /**
     * The loading layout is the normal layout. GenresPagedHolder switches to the skeleton whenever
     * the bound item is a placeholder.
     */
    override fun getLoadingLayoutId(): Int {
        return R.layout.genres_item
    }

    override fun instantiateViewHolder(view: View): GenresPagedHolder {
        return GenresPagedHolder(
            view,
            clickListener
        )
    }

    override fun instantiateLoader(view: View): GenresPagedHolder {
        return GenresPagedHolder(
            view,
            clickListener
        )
    }

    /**
     * Every position reports view type 0, so real rows and loading rows share one view pool.
     */
    override fun getItemViewType(pos: Int): Int {
        return 0
    }
}
