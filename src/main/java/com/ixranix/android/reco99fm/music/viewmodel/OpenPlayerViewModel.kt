/*
 * Declares a player ViewModel that adds nothing to PlayingViewModel and only gives it a type of
 * its own.
 */
package com.ixranix.android.reco99fm.music.viewmodel

class OpenPlayerViewModel : PlayingViewModel()
