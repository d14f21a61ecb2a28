/*
 * Recycler adapter that shows carousel items and inflates the carousel item layout for every
 * holder. Each holder gets an anonymous interactor that reads carouselItemClickListener only when
 * a tap happens. The listener can therefore be set or replaced after holders exist, and while it
 * is null, taps are silently ignored.
 */
package com.ixranix.android.reco99fm.myMusic

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class CarouselAdapter : BaseRecyclerAdapter<CarouselHolder, CarouselItem>() {
    var carouselItemClickListener: CarouselItemClickListener? = null
    interface CarouselItemClickListener {
        fun onItemClick(carouselItem: CarouselItem, item_image: ImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselHolder {
        return CarouselHolder(LayoutInflater.from(parent.context).inflate(R.layout.carousel_item, parent, false),
            object : ItemClickInteractor {
                override fun onItemInteract(carouselItem: CarouselItem, item_image: ImageView) {
                    carouselItemClickListener?.onItemClick(carouselItem, item_image)
                }
            })
    }


    interface ItemClickInteractor {
        fun onItemInteract(carouselItem: CarouselItem, item_image: ImageView)
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    /**
     * Tells the base adapter which item class this adapter holds.
     */
    override fun getDataType(): Class<CarouselItem> {
        return CarouselItem::class.java
    }
}
