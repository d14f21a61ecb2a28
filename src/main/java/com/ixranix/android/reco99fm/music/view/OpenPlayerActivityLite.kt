/*
 * Uses a different layout for the base player activity's screen.
 */
package com.ixranix.android.reco99fm.music.view

import com.ixranix.android.reco99fm.R

class OpenPlayerActivityLite: OpenPlayerActivity() {
    override fun getLayout(): Int = R.layout.activity_open_player_lite
}
