/*
 * Sealed base type with no body; every state must extend it.
 */
package com.ixranix.android.reco99fm.music.viewmodel

sealed class SimilarPlaylistsViewState
