/*
 * Parcelable value holding a show's city, title and name. Fields are written and read in the same
 * order (city, title, name), and a null string read back becomes "". parse builds an instance from
 * a ShowLocationResponse.
 */
package com.ixranix.android.reco99fm.tickets

import android.os.Parcel
import android.os.Parcelable

/**
 * With the no-arg constructor the lateinit fields stay unset, and reading one before assignment
 * throws UninitializedPropertyAccessException.
 */
class ShowLocation() : Parcelable {
    lateinit var city: String
    lateinit var title: String
    lateinit var name: String


    /**
     * The read order must match writeToParcel exactly, or the fields get swapped.
     */
    constructor(parcel: Parcel) : this() {
        city = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
    }

    constructor(city: String, title: String, name: String) : this() {
        this.city = city
        this.title = title
        this.name = name
    }

    companion object CREATOR : Parcelable.Creator<ShowLocation> {
        const val CITY = "cityEn"
        const val VENUE = "venue"

        override fun createFromParcel(parcel: Parcel): ShowLocation {
            return ShowLocation(parcel)
        }

        override fun newArray(size: Int): Array<ShowLocation?> {
            return arrayOfNulls(size)
        }

        /**
         * Takes city and name through the response's accessor methods and title directly as a
         * property.
         */
        fun parse(showLocationResponse: ShowLocationResponse): ShowLocation {
            return ShowLocation(showLocationResponse.getCity(), showLocationResponse.title, showLocationResponse.getName())
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(city)
        parcel.writeString(title)
        parcel.writeString(name)
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
