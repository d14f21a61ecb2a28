/*
 * Adds nothing and keeps PlayingViewModel's playlist, like and listen behavior unchanged.
 */
package com.ixranix.android.reco99fm.music.viewmodel

class PlaylistViewModel : PlayingViewModel() {



}
