/*
 * Holds program content whose type defaults to Program, with empty-string defaults for downloadUrl
 * and id and an optional credit line.
 */
package com.ixranix.android.reco99fm.liveradio

import kotlinx.parcelize.Parcelize

@Parcelize
class TalAviadMediaContent(
    override val url: String,
    override val title: String?,
    override val subTitle: String?,
    override val type: ContentType = ContentType.Program,
    override val imageUrl: String?,
    val credit: String?,
    val downloadUrl: String? = "",
    val id: String? = "",
) : MediaContent() {


    companion object {

        const val CONTENT_NAME = "program/טל_ואביעד"
    }
}
