/*
 * Carries one show's details and moves them between Android components as a Parcelable.
 * writeToParcel writes sixteen values in a fixed order and the Parcel constructor reads them back
 * in that same order, so the two must change together. COMPARATOR lets a paged list diff shows by
 * showId, and the eventName, cityName and venueName getters pick the Hebrew text unless it is
 * empty.
 */
package com.ixranix.android.reco99fm.tickets

import android.os.Parcel
import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import java.util.Date

class ShowResponse() : Parcelable {
    lateinit var showId: String
    lateinit var eventDate: Date
    lateinit var eventNameEn: String
    lateinit var eventNameHe: String
    lateinit var eventUrl: String
    lateinit var showImageMobile: String
    lateinit var artists: List<ArtistResponse>
    lateinit var venueNameEn: String
    lateinit var venueNameHe: String
    lateinit var cityNameEn: String
    lateinit var cityNameHe: String
    lateinit var countryName: String
    var formattedDate: String = ""
    var toDisplay: Boolean = true
    var source: String = ""
    var soldOut: Boolean = false

    constructor(parcel: Parcel) : this() {
        // A null string in the parcel becomes an empty string, so each String field holds a value
        // after reading.
        showId = parcel.readString()?: ""
        eventNameEn = parcel.readString()?: ""
        eventNameHe = parcel.readString()?: ""
        eventUrl = parcel.readString()?: ""
        cityNameEn = parcel.readString()?: ""
        cityNameHe = parcel.readString()?: ""
        countryName = parcel.readString()?: ""
        venueNameEn = parcel.readString()?: ""
        venueNameHe = parcel.readString()?: ""
        showImageMobile = parcel.readString()?: ""
        artists = parcel.createTypedArrayList(ArtistResponse.CREATOR)?: ArrayList()
        formattedDate = parcel.readString()?: ""
        // Booleans travel as one byte each, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        toDisplay = parcel.readByte().toInt() != 0
        // The cast throws if the parcel holds null here instead of a Date.
        eventDate = parcel.readSerializable() as Date
        source = parcel.readString()?: ""
        soldOut = parcel.readByte().toInt() != 0
    }


    object COMPARATOR : DiffUtil.ItemCallback<ShowResponse>() {
        override fun areItemsTheSame(oldItem: ShowResponse, newItem: ShowResponse)
                = oldItem.showId == newItem.showId

        /**
         * Contents count as equal when the ids match, so two versions of a show with one id but
         * other changed fields are not rebound.
         */
        override fun areContentsTheSame(oldItem: ShowResponse, newItem: ShowResponse)
                = oldItem.showId == newItem.showId
    }

    /**
     * Every lateinit field must be set before this runs; reading an unset one throws.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(showId)
        parcel.writeString(eventNameEn)
        parcel.writeString(eventNameHe)
        parcel.writeString(eventUrl)
        parcel.writeString(cityNameEn)
        parcel.writeString(cityNameHe)
        parcel.writeString(countryName)
        parcel.writeString(venueNameEn)
        parcel.writeString(venueNameHe)
        parcel.writeString(showImageMobile)
        parcel.writeTypedList(artists)
        parcel.writeString(formattedDate)
        parcel.writeByte(if (toDisplay) 1 else 0)
        parcel.writeSerializable(eventDate)
        parcel.writeString(source)
        parcel.writeByte(if (soldOut) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShowResponse> {
        override fun createFromParcel(parcel: Parcel): ShowResponse {
            return ShowResponse(parcel)
        }

        override fun newArray(size: Int): Array<ShowResponse?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * For example, eventNameHe "" and eventNameEn "Live" give "Live"; any non-empty Hebrew name
     * wins.
     */
    val eventName get() = if (eventNameHe.isEmpty()) eventNameEn else eventNameHe
    val cityName get() = if (cityNameHe.isEmpty()) cityNameEn else cityNameHe
    val venueName get() = if (venueNameHe.isEmpty()) venueNameEn else venueNameHe
}
