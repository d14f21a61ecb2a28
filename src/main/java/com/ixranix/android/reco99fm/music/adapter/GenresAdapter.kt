/*
 * Turns PromotionsCategoriesResponse items into genres_item rows backed by GenresHolder. Every
 * holder gets the same click listener, so taps from all rows reach one callback.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class GenresAdapter(val genreClickListener: GenreClickListener) :
    BaseRecyclerAdapter<GenresHolder, PromotionsCategoriesResponse>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenresHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.genres_item, parent, false)
        return GenresHolder(view, genreClickListener)
    }

    /**
     * Returns the element class that matches the adapter's second type parameter.
     */
    override fun getDataType(): Class<PromotionsCategoriesResponse> {
        return PromotionsCategoriesResponse::class.java
    }

    /**
     * Receives the tapped category. GenresHolder calls it only for items whose isPlaceholder is
     * false.
     */
    interface GenreClickListener {

        fun onGenreClick(t: PromotionsCategoriesResponse)
    }

}
