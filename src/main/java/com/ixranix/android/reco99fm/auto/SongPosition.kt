/*
 * Finds seek targets for next and previous within one file that holds several songs, using each
 * song's start time in seconds. Both methods take a position in milliseconds, compare it with the
 * start times, and return -1 when there is no target. Song order in the list is assumed to match
 * playback order.
 */
package com.ixranix.android.reco99fm.auto

import com.ixranix.android.reco99fm.general.extensions.convertSecondsToLongMilliseconds
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent

class SongPosition(private val oneTrackMediaContent: OneTrackMediaContent) {

    fun getNextPosition(currentPosition: Long): Long {
        var timePosition: Long = -1

        // Integer division drops the fraction, so 2999 ms counts as 2 s.
        val currentTime: Long = currentPosition / 1000

        val songs = oneTrackMediaContent.songs ?: mutableListOf()
        for ((index, song) in songs.withIndex()) {
            timePosition = when {
                (index == 0) -> {
                    // The first song is a target only when it starts within the first 6 s and the
                    // position is still before it. Example: starts 0, 180, 400 and 200000 ms give
                    // 200 s, which skips 0 and 180 and returns 400 converted.
                    if (song.start <= 6L && song.start > currentTime) convertSecondsToLongMilliseconds(song.start) else continue
                }
                song.start > currentTime -> convertSecondsToLongMilliseconds(song.start)
                else -> continue
            }
            break
        }
        return timePosition
    }

    fun getPreviousPosition(currentPosition: Long): Long {
        var timePosition: Long = -1

        val currentTime: Long = currentPosition / 1000

        val songs = oneTrackMediaContent.songs ?: listOf()
        for ((index, song) in songs.withIndex()) {
            timePosition = when {
                (index == 0) -> {
                    // No previous song near the start of the file, for a single song,
                    // or while still near the start of a first song that begins late in the file
                    if (currentTime <= 3L || songs.size == 1 || (song.start > 6 && currentTime <= song.start + 3)) {
                        -1L
                    } else continue
                }
                // The first later start means songs[index-1] is playing. Within 3 s of its start,
                // jump one song further back, otherwise restart it. Example: starts 0, 180, 400
                // and 182 s give index 2, 2 ≤ 3, so the result is 0.
                currentTime < song.start -> {
                    if (currentTime - songs[index-1].start <= 3L) {
                        if (index <= 2) {
                            0L
                        } else {
                            convertSecondsToLongMilliseconds(songs[index - 2].start)
                        }
                    } else {
                        if (index == 1) {
                            0L
                        } else {
                            convertSecondsToLongMilliseconds(songs[index - 1].start)
                        }
                    }
                }
                // Past the last start, the position is inside the last song, so the same 3 s rule
                // applies to it.
                index == songs.size - 1 -> {
                    if (currentTime - song.start <= 3L) convertSecondsToLongMilliseconds(songs[index-1].start) else convertSecondsToLongMilliseconds(song.start)
                }
                else -> continue
            }
            break
        }
        return timePosition
    }

}
