/*
 * Groups the moods, time-of-day, listened and liked responses into one read-only holder, one field
 * per response.
 */
package com.ixranix.android.reco99fm.myMusic

import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse

class MyMusicWrapper(
        val moodsResponse: MoodsResponse,
        val dayTimeResponse: DayTimeResponse,
        val listened: GetPlaylistsResponse,
        val liked: GetPlaylistsResponse
)
