/*
 * Holds one promotions category with its playlists, an enabled flag, and placeholder and wrapper
 * markers. A DiffUtil callback treats two entries as the same item when their originalId matches.
 */
package com.ixranix.android.reco99fm.myMusic

import androidx.recyclerview.widget.DiffUtil

class PromotionsCategoriesResponse {
    var nameEn: String = ""
    var nameHe: String = ""
    var image: String = ""
    var description: String = ""
    var originalId: String = ""
    /**
     * Declared lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var playlists: List<PlaylistItemResponse>
    var isEnabled: Boolean = true

    var isPlaceholder: Boolean = false
    var isWrapper: Boolean = false

    object COMPARATOR : DiffUtil.ItemCallback<PromotionsCategoriesResponse>() {
        override fun areItemsTheSame(
            oldItem: PromotionsCategoriesResponse,
            newItem: PromotionsCategoriesResponse
        ): Boolean {
            return oldItem.originalId == newItem.originalId
        }

        override fun areContentsTheSame(
            oldItem: PromotionsCategoriesResponse,
            newItem: PromotionsCategoriesResponse
        ): Boolean {
            return oldItem == newItem
        }
    }
}
