/*
 * Holds one show location with names and cities in two languages, picks the Hebrew value unless it
 * is empty, and tells a paging list which entries match by title.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.recyclerview.widget.DiffUtil

class ShowLocationResponse {
    lateinit var title: String
    lateinit var nameEn: String
    lateinit var nameHe: String
    lateinit var cityEn: String
    lateinit var cityHe: String

    object COMPARATOR : DiffUtil.ItemCallback<ShowLocationResponse>() {
        override fun areItemsTheSame(oldItem: ShowLocationResponse, newItem: ShowLocationResponse)
                = oldItem.title == newItem.title

        override fun areContentsTheSame(oldItem: ShowLocationResponse, newItem: ShowLocationResponse)
                = oldItem.title == newItem.title
    }

    /**
     * Falls back to cityEn only when cityHe is empty; reading either field before it is set
     * throws.
     */
    fun getCity() = if (cityHe.isNotEmpty()) cityHe else cityEn
    fun getName() = if (nameHe.isNotEmpty()) nameHe else nameEn

}
