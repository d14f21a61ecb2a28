/*
 * Parcelable live-radio media item whose type defaults to LiveRadio, so LiveRadioPlayback passes
 * just URL, texts and image. emptyLiveRadio builds a new instance on every read.
 */
package com.ixranix.android.reco99fm.liveradio

import kotlinx.android.parcel.Parcelize

@Parcelize
data class LiveRadioMediaContent(
        override val url: String,
        override val title: String?,
        override val subTitle: String?,
        override val type: MediaContent.ContentType = MediaContent.ContentType.LiveRadio,
        override val imageUrl: String?
) : MediaContent() {

    companion object {
        val emptyLiveRadio: LiveRadioMediaContent
            get() = LiveRadioMediaContent("", "", "", MediaContent.ContentType.LiveRadio, "")
    }
}
