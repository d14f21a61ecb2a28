/*
 * Lists every state MyMusicViewModel puts on its LiveData, and because the class is sealed, a when
 * over it can cover all cases without an else branch. Loading is one shared object, while each
 * data state carries the response it reports.
 */
package com.ixranix.android.reco99fm.myMusic

sealed class MyMusicViewState {
    object Loading : MyMusicViewState()
    class Error(val message: String) : MyMusicViewState()


    class Moods(val moods: MoodsResponse) : MyMusicViewState()
    class DayTime(val dayTime: DayTimeResponse) : MyMusicViewState()
    class ListenedTo(val listenedTo: ArrayList<CarouselItem>, val isInitial: Boolean) :
            MyMusicViewState()

    class Liked(val liked: ArrayList<CarouselItem>, val isInitial: Boolean) : MyMusicViewState()

    class Auto(
            val data: List<SubcategoryResponse>
    ) : MyMusicViewState()

    class SubMoodFetched(val items: List<PlaylistItemResponse>, val originalId: String, val title: String) : MyMusicViewState()
}
