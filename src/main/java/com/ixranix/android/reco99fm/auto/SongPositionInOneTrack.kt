package com.ixranix.android.reco99fm.auto

import com.ixranix.android.reco99fm.general.extensions.convertSecondsToLongMilliseconds
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse

/**
 * Maps a playback position in milliseconds to the start of the neighbouring song inside one
 * continuous track. Positions are in milliseconds, song starts in seconds, and -1 means there is
 * no target.
 */
class SongPositionInOneTrack(private val oneTrackMediaContent: OneTrackMediaContent) {

  fun getNextPosition(currentPosition: Long): Long {
    // Integer division truncates to whole seconds, so 125999 ms compares as 125 s against the song
    // starts.
    val playedSeconds = currentPosition / 1000
    var index = 0

    // A null song list acts as empty, so the loop never runs and -1 is returned.
    oneTrackMediaContent.songs.orEmpty()
      .forEach { response: PlaylistSongItemResponse ->
        // the first song is skipped when it starts after the first 6 seconds
        if (index++ == 0 && response.start > 6) {
          return@forEach
        }
        // the next song that starts after the played seconds
        if (response.start > playedSeconds) {
          // Songs are read in list order, so this returns the first later start only if the list
          // is sorted by start.
          return convertSecondsToLongMilliseconds(response.start)
        }
      }

    // The position is past the last song start, or there are no songs.
    return -1
  }

  /**
   * Returns where a "previous" action should seek: the start of the song before, a restart of the
   * current song, 0, or -1 for none. Three seconds into a song is the cut-off between restarting
   * it and going back.
   */
  fun getPreviousPosition(currentPosition: Long): Long {
    val playedSeconds = currentPosition / 1000
    val songs = oneTrackMediaContent.songs.orEmpty()
    var previousPosition = -1L
    var index = 0
    songs.forEach { response: PlaylistSongItemResponse ->
      if (index == 0) {
        // no previous song near the beginning of the first song
        if (playedSeconds <= 3 || songs.size == 1
          || response.start > 6 && playedSeconds <= response.start + 3
        ) {
          return previousPosition
        }
      } else {
        // The first song that starts after the position marks the one just before it as the song
        // now playing.
        if (playedSeconds < response.start) {
          // the song currently playing
          val playingSong = songs[index - 1]

          // Example: a song starting at 100 s, played to 102 s, gives 2 <= 3, so the seek goes to
          // the song before it.
          if (playedSeconds - playingSong.start <= 3) {
            // within the first seconds of a song, go back to the song before it
            val previous = convertSecondsToLongMilliseconds(songs[maxOf(index - 2, 0)].start)
            // When index is 2 (or 1), the song before is the first one (or none), so the seek goes
            // to 0 rather than to its start.
            return if (index <= 2) 0L else previous
          } else {
            // otherwise restart the playing song; the first one restarts from 0
            return if (index == 1) 0L else convertSecondsToLongMilliseconds(playingSong.start)
          }
        } else if (index == songs.size - 1) {
          val previous = songs[index]

          // Within 3 s of the last song's start goes to the song before it; later restarts the
          // last song.
          previousPosition = if ((playedSeconds - previous.start) <= 3) {
            convertSecondsToLongMilliseconds(songs[index - 1].start)
          } else {
            convertSecondsToLongMilliseconds(previous.start)
          }
        }
      }
      index++
    }

    return previousPosition
  }

}
