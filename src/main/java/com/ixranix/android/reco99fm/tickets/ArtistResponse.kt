/*
 * Artist data with English and Hebrew names, written to and read from a Parcel in that order. A
 * DiffUtil callback identifies items by id alone.
 */
package com.ixranix.android.reco99fm.tickets

import android.os.Parcel
import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil

class ArtistResponse() : Parcelable {
    lateinit var id: String // artist id

    var nameEn = ""

    var nameHe = ""

    /**
     * Reads in the order used by writeToParcel: id, English name, then Hebrew name.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        nameEn = parcel.readString() ?: ""
        nameHe = parcel.readString() ?: ""
    }

    /**
     * The Hebrew name wins when it is not empty; for example nameHe "" with nameEn "Band" yields
     * "Band".
     */
    val name get() = if (nameHe.length > 0) nameHe else nameEn


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(nameEn)
        parcel.writeString(nameHe)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Both checks compare only ids, so two items with the same id count as the same item with the
     * same contents, whatever their names.
     */
    object COMPARATOR : DiffUtil.ItemCallback<ArtistResponse>() {
        override fun areContentsTheSame(
            oldItem: ArtistResponse,
            newItem: ArtistResponse
        ): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areItemsTheSame(oldItem: ArtistResponse, newItem: ArtistResponse): Boolean {
            return oldItem.id == newItem.id
        }
    }

    companion object CREATOR : Parcelable.Creator<ArtistResponse> {
        override fun createFromParcel(parcel: Parcel) = ArtistResponse(parcel)

        override fun newArray(size: Int) = arrayOfNulls<ArtistResponse?>(size)
    }
}
