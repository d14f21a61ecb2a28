package com.ixranix.android.reco99fm.auto

import com.ixranix.android.reco99fm.general.extensions.convertSecondsToLongMilliseconds
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse

/**
 * Same seek rules as SongPositionInOneTrack: positions in milliseconds, song starts in seconds,
 * and -1 means no target.
 */
class SongPositionInPlaylist(private val oneTrackMediaContent: OneTrackMediaContent) {

  fun getNextPosition(currentPosition: Long): Long {
    // Truncates to whole seconds before comparing with song starts.
    val playedSeconds = currentPosition / 1000
    var index = 0

    oneTrackMediaContent.songs.orEmpty()
      .forEach { response: PlaylistSongItemResponse ->
        // the first song is skipped when it starts after the first 6 seconds
        if (index++ == 0 && response.start > 6) {
          return@forEach
        }
        // the next song that starts after the played seconds
        if (response.start > playedSeconds) {
          // Takes the first later start in list order, so the list must be sorted by start.
          return convertSecondsToLongMilliseconds(response.start)
        }
      }

    return -1
  }

  /**
   * The cut-off between restarting the current song and going to the one before it is 3 s into the
   * song.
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
        if (playedSeconds < response.start) {
          // the song currently playing
          val playingSong = songs[index - 1]

          // Example: start 100 s, played 103 s, gives 3 <= 3, so the seek goes back one song.
          if (playedSeconds - playingSong.start <= 3) {
            // within the first seconds of a song, go back to the song before it
            val previous = convertSecondsToLongMilliseconds(songs[maxOf(index - 2, 0)].start)
            // The song before is the first one (or none), so the seek goes to the track start at 0.
            return if (index <= 2) 0L else previous
          } else {
            // otherwise restart the playing song; the first one restarts from 0
            return if (index == 1) 0L else convertSecondsToLongMilliseconds(playingSong.start)
          }
        } else if (index == songs.size - 1) {
          val previous = songs[index]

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
