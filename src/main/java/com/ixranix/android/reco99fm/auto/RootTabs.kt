/*
 * Defines the fixed root tabs, each pairing a root id with a string and an icon resource, in
 * display order.
 */
package com.ixranix.android.reco99fm.auto

import com.ixranix.android.reco99fm.R

fun getRootTabs() = arrayListOf(
    Tab(ECO_RADIO_ROOT, R.string.push_notification_button, R.drawable.ic_radio_selected),
    Tab(ECO_MUSIC_ROOT, R.string.most_popular, R.drawable.ic_music_selected),
    Tab(ECO_NEW_MORNING_ROOT, R.string.messenger_send_button_text, R.drawable.ic_talaviad_selected),
    Tab("__TAL_AVIAD__", R.string.take_notice_prev_playlist, R.drawable.archive_icon_selected)
)
