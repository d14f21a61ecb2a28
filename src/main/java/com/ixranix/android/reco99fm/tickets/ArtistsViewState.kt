/*
 * States that ArtistsViewModel.getPopularArtists posts: Loading on subscribe, then Results or
 * Error.
 */
package com.ixranix.android.reco99fm.tickets

sealed class ArtistsViewState {
    class Results(val result: SearchArtistResponse) : ArtistsViewState()
    class Error(val error: String) : ArtistsViewState()
    object Loading : ArtistsViewState()
}
