/*
 * One song in a playlist, with start and end values and image links. Gson fills it from JSON,
 * mapping id from "_id". It travels between Android components through a hand-written Parcelable
 * whose reader and writer must stay in step field by field.
 */
package com.ixranix.android.reco99fm.myMusic

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class PlaylistSongItemResponse() : Parcelable {
    var start: Int = 0
    var end: Int = 0
    var songName: String? = ""
    var artistName: String? = ""
    var smallImage: String? = ""
    var bigImage: String? = ""
    var isCurrentlyPlaying: Boolean = false

    @SerializedName("_id")
    var id: String = ""

    /**
     * Reads in exactly the order writeToParcel writes: start, end, four strings, id, then the flag
     * byte. Reordering either side shifts every later value. A null id comes back as empty.
     */
    constructor(parcel: Parcel) : this() {
        start = parcel.readInt()
        end = parcel.readInt()
        songName = parcel.readString()
        artistName = parcel.readString()
        smallImage = parcel.readString()
        bigImage = parcel.readString()
        id = parcel.readString() ?: ""
        isCurrentlyPlaying = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(start)
        parcel.writeInt(end)
        parcel.writeString(songName)
        parcel.writeString(artistName)
        parcel.writeString(smallImage)
        parcel.writeString(bigImage)
        parcel.writeString(id)
        // The boolean is stored as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        parcel.writeByte(if (isCurrentlyPlaying) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlaylistSongItemResponse> {
        override fun createFromParcel(parcel: Parcel): PlaylistSongItemResponse {
            return PlaylistSongItemResponse(parcel)
        }

        override fun newArray(size: Int): Array<PlaylistSongItemResponse?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * start and end stay 0, artistName and smallImage stay empty, and isCurrentlyPlaying stays
     * false.
     */
    constructor(songName: String?, bigImage: String?, id: String) : this() {
        this.songName = songName
        this.bigImage = bigImage
        this.id = id
    }
}
