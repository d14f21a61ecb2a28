/*
 * Holds an artist id and name, which are written to and read from a Parcel in that order. The
 * companion serves as the Parcelable creator and also builds artists from response objects.
 */
package com.ixranix.android.reco99fm.tickets

import android.os.Parcel
import android.os.Parcelable

open class Artist() : Parcelable {
    lateinit var id: String  // artist id
    lateinit var name: String

    constructor(id: String, name: String) : this() {
        this.id = id
        this.name = name
    }


    /**
     * Reads in the order used by writeToParcel, so id comes before name; a null string becomes
     * empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that it also acts as the Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<Artist> {
        fun parse(artistResponse: ArtistResponse): Artist =
            Artist(artistResponse.id, artistResponse.name)

        /**
         * Keeps the order of the response items; no items gives an empty list.
         */
        fun parseList(artistsResponse: ArtistsResponse): ArrayList<Artist> {
            val list = ArrayList<Artist>()
            for (artistResponse in artistsResponse.items) {
                list.add(parse(artistResponse))
            }
            return list
        }

        override fun createFromParcel(parcel: Parcel) = Artist(parcel)

        override fun newArray(size: Int) = arrayOfNulls<Artist?>(size)
    }
}
