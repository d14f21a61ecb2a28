/*
 * Starts as Loading before any snapshot, then carries each recognized playback, possibly null.
 */
package com.ixranix.android.reco99fm.liveradio

sealed class LiveRadioViewState {
   object Loading : LiveRadioViewState()
   class PlaybackRecognized(val liveRadioPlayback: LiveRadioPlayback?) : LiveRadioViewState()
}
