/*
 * Inflates music_item rows into MusicHolder objects for SubcategoryResponse items. All holders
 * share one MusicClickListener.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.SubcategoryResponse
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class MusicAdapter(val listener: MusicClickListener) :
    BaseRecyclerAdapter<MusicHolder, SubcategoryResponse>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.music_item, parent, false)
        return MusicHolder(view, listener)
    }

    override fun getDataType(): Class<SubcategoryResponse> {
        return SubcategoryResponse::class.java
    }

    /**
     * Receives the tapped subcategory. MusicHolder throttles the calls, so at most one reaches it
     * per second from each holder.
     */
    interface MusicClickListener {

        fun onMusicClick(t: SubcategoryResponse)
    }

}
